/*
 * A stand-in for the base class of views: keeps the site and the part name, and tells the host
 * when the name changes.
 */
package org.eclipse.ui.part;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPartSite;

/**
 * Keeps the site given to init and the part name, and on every setPartName notifies each added
 * listener with PROP_TITLE.
 */
public abstract class ViewPart implements IViewPart {

    private final List<IPropertyListener> listeners = new CopyOnWriteArrayList<>();
    private IViewSite site;
    private String partName = "";

    @Override
    public void init(IViewSite site) {
        this.site = site;
    }

    @Override
    public IWorkbenchPartSite getSite() {
        return site;
    }

    @Override
    public IViewSite getViewSite() {
        return site;
    }

    @Override
    public String getPartName() {
        return partName;
    }

    protected void setPartName(String partName) {
        this.partName = partName;
        for (IPropertyListener listener : listeners) {
            listener.propertyChanged(this, PROP_TITLE);
        }
    }

    @Override
    public void addPropertyListener(IPropertyListener listener) {
        listeners.add(listener);
    }

    @Override
    public void dispose() {
    }
}
