/*
 * A stand-in for Capella's trace: a link from a source element to a target element.
 */
package org.polarsys.capella.common.data.modellingcore;

public interface AbstractTrace extends TraceableElement {

    TraceableElement getSourceElement();

    TraceableElement getTargetElement();
}
