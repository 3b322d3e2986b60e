/*
 * A stand-in for a workbench part: its control, its site and its name.
 */
package org.eclipse.ui;

import org.eclipse.swt.widgets.Composite;

public interface IWorkbenchPart {

    int PROP_TITLE = 1;

    void createPartControl(Composite parent);

    void setFocus();

    IWorkbenchPartSite getSite();

    String getPartName();

    void addPropertyListener(IPropertyListener listener);

    void dispose();
}
