// Stand-in for the platform host's list plug-in base class: a form plug-in on a list form.
package kd.bos.list.plugin;

import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    /** A hyperlink cell of the list (the row in focus) was clicked. */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }
}
