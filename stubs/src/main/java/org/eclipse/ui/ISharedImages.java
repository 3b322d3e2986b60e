/*
 * A stand-in for the workbench's shared images.
 */
package org.eclipse.ui;

import org.eclipse.jface.resource.ImageDescriptor;

public interface ISharedImages {

    String IMG_OBJS_INFO_TSK = "IMG_OBJS_INFO_TSK";

    ImageDescriptor getImageDescriptor(String symbolicName);
}
