// Stand-in for the platform host's form control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;

public class Control {
    private String key;
    private IFormView view;
    protected final List<Object> listeners = new ArrayList<>();

    public Control() {
    }

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(Object listener) {
        listeners.add(listener);
    }

    public void addItemClickListener(Object listener) {
        listeners.add(listener);
    }

    public List<Object> getListeners() {
        return listeners;
    }

    /** Records a call on this control in its view's action list. */
    protected void record(String action) {
        if (view != null) {
            view.getActions().add(action + " " + key);
        }
    }
}
