// Stand-in for the platform host's field edit control: the control bound to one field of the model.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private LocaleString caption;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
        record("setCaption \"" + caption + "\" on");
    }

    /** The property of the model's entity type this control edits. */
    public IDataEntityProperty getProperty() {
        return getView().getModel().getDataEntityType().getProperty(getKey());
    }
}
