// Stand-in for the platform host's text edit control.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
