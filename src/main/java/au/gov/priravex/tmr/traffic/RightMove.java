package au.gov.priravex.tmr.traffic;

import android.app.Application;
import android.util.Log;

import au.com.bravarel.cellar.data.net.NetworkHelper;

import com.google.firebase.auth.FirebaseAuth;

import java.util.HashMap;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

/**
 * The application. Each MainActivity announces itself on kOnMainActivityCreated; while no Firebase
 * user is signed in, a custom token is fetched from the Cellar server and handed to
 * MainActivity.authFirebase. For a user already signed in, MainActivity.initFirebase runs at once.
 */
public class RightMove extends Application {

    private static final String TAG = "RightMove";
    /**
     * The Cellar RPC method that returns the Firebase custom token as a JSON string.
     */
    private static final String METHOD_FIREBASE_TOKEN = "get_firebase_token";

    public static final PublishSubject<MainActivity> kOnMainActivityCreated = PublishSubject.create();

    private static RightMove instance;

    private final CompositeSubscription subscriptions = new CompositeSubscription();

    public static RightMove getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        subscriptions.add(kOnMainActivityCreated
                .filter(activity -> FirebaseAuth.getInstance().getCurrentUser() == null)
                .flatMap(activity -> Observable.fromCallable(() -> fetchFirebaseToken(activity))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(activity::authFirebase)
                        .onErrorResumeNext(error -> {
                            Log.e(TAG, "Could not get a Firebase token", error);
                            return Observable.empty();
                        }))
                .subscribe());
        subscriptions.add(kOnMainActivityCreated
                .filter(activity -> FirebaseAuth.getInstance().getCurrentUser() != null)
                .subscribe(MainActivity::initFirebase));
    }

    /**
     * Called only in an emulated process (a test's), where the next Application subscribes to the
     * static kOnMainActivityCreated again: this one's subscriptions end with it.
     */
    @Override
    public void onTerminate() {
        subscriptions.clear();
        super.onTerminate();
    }

    private static String fetchFirebaseToken(MainActivity activity) {
        Object token = MoveCellar.getInstance(activity).getNetworkHelper()
                .getJSON(METHOD_FIREBASE_TOKEN, new HashMap<>(), null)
                .get(NetworkHelper.KEY_DATA);
        return token == null ? null : token.toString();
    }
}
