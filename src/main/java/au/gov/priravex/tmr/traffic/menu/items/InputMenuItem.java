/*
 * Menu row holding an editable text value. createView binds the row's EditText to this item: it
 * copies over the hint, the input type and the stored text, and registers the item as the field's
 * TextWatcher. Each edit then updates text and notifies the single ModifiedListener. Rows are
 * recycled, so the EditText carries a weak-reference tag to the item currently bound to it. A
 * newly bound item first detaches the previous watcher, and setText writes back only to a field
 * still bound to this item. The label, prompt, input type and text are parcelled after the base
 * fields; the view and listener references are not.
 */
package au.gov.priravex.tmr.traffic.menu.items;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.util.Observable;

import java.lang.ref.WeakReference;

public class InputMenuItem extends SimpleMenuItem implements Observable, TextWatcher {

    public static final Parcelable.Creator<InputMenuItem> CREATOR = new SimpleCreator<>(InputMenuItem.class);

    private int inputType = InputType.TYPE_CLASS_TEXT;
    /**
     * Weak, so holding the item does not keep the EditText reachable; transient because it is
     * never parcelled.
     */
    private transient WeakReference<EditText> editText = new WeakReference<EditText>(null);
    protected final int labelTextRes;
    protected String text = "";
    /**
     * Only one listener at a time, held weakly, so it drops away once nothing else references it.
     */
    private transient WeakReference<ModifiedListener> listener = new WeakReference<>(null);
    protected final int promptTextRes;

    public InputMenuItem(Parcel in) {
        super(in);

        labelTextRes = in.readInt();
        promptTextRes = in.readInt();
        inputType = in.readInt();
        text = in.readString();
    }

    public InputMenuItem(int id, int labelTextRes, int promptTextRes) {
        super(id, 0, labelTextRes);

        this.labelTextRes = labelTextRes;
        this.promptTextRes = promptTextRes;
    }

    @Override
    public synchronized void addModifiedListener(ModifiedListener modifiedListener) {
        // A cleared reference counts as free, so a collected listener can be replaced. Adding the
        // same listener again is allowed, but a different one throws.
        if (listener == null || listener.get() == null) {
            listener = new WeakReference<>(modifiedListener);
        } else if (listener.get() != modifiedListener) {
            throw new IllegalArgumentException("Input menu item can only have one listener");
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Calling the item's setText on a bound field also comes back through here, so it signals
        // the listener too.
        text = s.toString();
        signalModified();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public View createView(View contentView, ViewGroup viewGroup) {
        View view = super.createView(contentView, viewGroup);

        View inputView = view.findViewById(android.R.id.input);

        if (inputView instanceof EditText) {
            EditText editText = (EditText) inputView;

            editText.setHint(promptTextRes);
            editText.setInputType(inputType);

            // The tag names the item last bound to this field. Removing that item's watcher first
            // stops edits in a recycled field from updating the old item.
            Object tag = editText.getTag(R.id.input_menu_item_reference_key);

            if (tag instanceof WeakReference) {
                Object o = ((WeakReference) tag).get();

                if (o instanceof TextWatcher) {
                    editText.removeTextChangedListener((TextWatcher) o);
                }
            }

            // Text is loaded before this item starts watching, so loading it does not fire
            // afterTextChanged for this item.
            editText.setText(text);
            editText.addTextChangedListener(this);
            // Tagging marks this item as the field's current owner, which setText checks later.
            editText.setTag(R.id.input_menu_item_reference_key, new WeakReference<>(this));

            this.editText = new WeakReference<>(editText);

            inputView.setVisibility(View.VISIBLE);
        } else if (inputView != null) {
            inputView.setVisibility(View.GONE);
        }

        return view;
    }

    public String getText() {
        return text;
    }

    @Override
    protected int getViewResource() {
        return R.layout.menu_input_item;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public synchronized boolean removeModifiedListener(ModifiedListener modifiedListener) {
        // Only the current listener can be removed, and true means it was removed; a null argument
        // matches an empty slot.
        if (listener.get() == modifiedListener) {
            listener = new WeakReference<>(null);
            return true;
        } else {
            return false;
        }
    }

    public InputMenuItem setInputType(int inputType) {
        this.inputType = inputType;
        return this;
    }

    public void setText(String text) {
        this.text = text;

        EditText editText = this.editText.get();

        if (editText != null) {
            Object tag = editText.getTag(R.id.input_menu_item_reference_key);

            // If the field has since been rebound to another item, only the stored text changes
            // and the view is left alone.
            if (tag instanceof WeakReference && ((WeakReference) tag).get() == this) {
                editText.setText(text);
            }
        }
    }

    protected void signalModified() {
        ModifiedListener modifiedListener = listener.get();

        if (modifiedListener != null) {
            modifiedListener.onModified(this);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields come first, then four values in the same order the Parcel constructor
        // reads them.
        super.writeToParcel(dest, flags);

        dest.writeInt(labelTextRes);
        dest.writeInt(promptTextRes);
        dest.writeInt(inputType);
        dest.writeString(text);
    }

}
