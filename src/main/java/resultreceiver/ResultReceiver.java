/*
 * A Parcelable that carries a result callback as a Binder, so the receiving side can report back
 * into onReceiveResult. Writing the object lazily creates a LocalStub around it. Reading wraps the
 * received binder with Stub.asInterface, so a copy that is parcelled again forwards the same
 * binder.
 */
package resultreceiver;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint("BanParcelableUsage")
public class ResultReceiver implements Parcelable {

    public static final Parcelable.Creator<ResultReceiver> CREATOR = new Parcelable.Creator<ResultReceiver>() {
        @Override
        public ResultReceiver createFromParcel(Parcel source) {
            return new ResultReceiver(source);
        }

        @Override
        public ResultReceiver[] newArray(int size) {
            return new ResultReceiver[size];
        }
    };
    final boolean local = false;
    /**
     * Because the handler is final and null, LocalStub calls onReceiveResult directly on the
     * thread delivering the call instead of posting a ResultTask.
     */
    final Handler handler = null;
    IResultReceiver receiver;

    ResultReceiver(Parcel source) {
        receiver = IResultReceiver.Stub.asInterface(source.readStrongBinder());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The lock stops two concurrent writes from each creating a stub, so every parcel of this
        // object carries the same binder.
        synchronized (this) {
            if (receiver == null) {
                receiver = new LocalStub();
            }
            dest.writeStrongBinder(receiver.asBinder());
        }
    }

    /**
     * Subclasses override this to receive results, and the default ignores them.
     */
    protected void onReceiveResult(int resultCode, Bundle resultData) {
    }

    class LocalStub extends IResultReceiver.Stub {
        LocalStub() {
        }

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            if (ResultReceiver.this.handler != null) {
                ResultReceiver.this.handler.post(ResultReceiver.this.new ResultTask(resultCode, resultData));
            } else {
                ResultReceiver.this.onReceiveResult(resultCode, resultData);
            }
        }
    }

    class ResultTask implements Runnable {
        final Bundle resultData;
        final int resultCode;

        ResultTask(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @Override
        public void run() {
            ResultReceiver.this.onReceiveResult(this.resultCode, this.resultData);
        }
    }
}
