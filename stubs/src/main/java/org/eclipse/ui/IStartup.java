/*
 * A stand-in for a start-up hook named under org.eclipse.ui.startup in plugin.xml; the host calls
 * earlyStartup off the UI thread once the workbench is up.
 */
package org.eclipse.ui;

public interface IStartup {

    void earlyStartup();
}
