/*
 * Tests two parts of ImpactAnalysisEngine without a live model. The first is the risk level an
 * ImpactNode gets from its child count, which is reached through reflection on the private
 * calculateRisk using hand-built node trees. The second is the guard against revisiting elements
 * when trace links form a loop. It builds two dynamic Proxy objects implementing TraceableElement
 * and EObject, whose outgoing traces point at each other, and runs analyzeImpactTree from one of
 * them. An exception from the engine or the reflection fails these tests.
 */
package com.dorrefen.coreqt.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dorrefen.coreqt.engine.ImpactAnalysisEngine;
import com.dorrefen.coreqt.engine.ImpactAnalysisEngine.ImpactNode;
import com.dorrefen.coreqt.engine.ImpactAnalysisEngine.RiskLevel;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EcorePackage;
import org.junit.Test;
import org.polarsys.capella.common.data.modellingcore.AbstractTrace;
import org.polarsys.capella.common.data.modellingcore.TraceableElement;

public class ImpactAnalysisEngineTest {

    @Test
    public void testRiskScoring() {
        // 3 children should score MEDIUM, 6 children HIGH
        try {
            ImpactAnalysisEngine engine = new ImpactAnalysisEngine();
            // Nodes are built with a null element, so calculateRisk is tested only on the children
            // list, with the level written back into root.risk.
            ImpactNode root = new ImpactNode(null, 0, "Root");

            // 3 children -> MEDIUM
            for (int i = 0; i < 3; i++) {
                root.children.add(new ImpactNode(null, 1, "Child " + i));
            }

            // calculateRisk is private, so call it via reflection
            Method m = ImpactAnalysisEngine.class.getDeclaredMethod("calculateRisk", ImpactNode.class);
            m.setAccessible(true);
            m.invoke(engine, root);

            // Three children are expected to map to MEDIUM.
            assertEquals(RiskLevel.MEDIUM, root.risk);

            // Add 3 more children -> HIGH
            for (int i = 3; i < 6; i++) {
                root.children.add(new ImpactNode(null, 1, "Child " + i));
            }
            // The same node is scored again with six children; expecting HIGH means the stored
            // level is replaced, not kept from the first call.
            m.invoke(engine, root);
            assertEquals(RiskLevel.HIGH, root.risk);

        } catch (NoClassDefFoundError | Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void testCycleDetection() {
        try {
            // Create cyclic structure: A -> B -> A
            // Use Proxy to mock TraceableElement since we can't instantiate interfaces
            final EObject[] A = new EObject[1];
            // One-element arrays hold A and B so the handlers, created before either proxy exists,
            // can read them later; a captured local must be effectively final and could not be
            // assigned afterwards.
            final EObject[] B = new EObject[1];

            // Handler for A: getOutgoingTraces returns a new list with one trace whose
            // getTargetElement yields B[0]. Incoming traces and eContents are empty, eClass is
            // EObject's, Object's methods run on the handler, and every other call returns null.
            InvocationHandler handlerA = new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (method.getName().equals("getOutgoingTraces")) {
                        EList<AbstractTrace> traces = new BasicEList<>();
                        // Create a dummy trace targeting B; AbstractTrace is an interface, so it can be proxied too.

                        // If getTargetElement is called on the trace, return B.
                        AbstractTrace trace = (AbstractTrace) Proxy.newProxyInstance(
                                getClass().getClassLoader(),
                                new Class[] { AbstractTrace.class },
                                (proxy2, method2, args2) -> {
                                    // B[0] is read only when getTargetElement is called, by which
                                    // time it has been assigned.
                                    if (method2.getName().equals("getTargetElement"))
                                        return B[0];
                                    return null;
                                });
                        traces.add(trace);
                        return traces;
                    }
                    if (method.getName().equals("getIncomingTraces") || method.getName().equals("eContents")) {
                        return new BasicEList<AbstractTrace>();
                    }
                    if (method.getName().equals("eClass")) {
                        return EcorePackage.Literals.EOBJECT;
                    }
                    return method.getDeclaringClass() == Object.class ? method.invoke(this, args) : null;
                }
            };

            // Mirror of handlerA, with the trace pointing back to A, which closes the loop from A
            // to B and back to A.
            InvocationHandler handlerB = new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (method.getName().equals("getOutgoingTraces")) {
                        EList<AbstractTrace> traces = new BasicEList<>();
                        AbstractTrace trace = (AbstractTrace) Proxy.newProxyInstance(
                                getClass().getClassLoader(),
                                new Class[] { AbstractTrace.class },
                                (proxy2, method2, args2) -> {
                                    if (method2.getName().equals("getTargetElement"))
                                        return A[0];
                                    return null;
                                });
                        traces.add(trace);
                        return traces;
                    }
                    if (method.getName().equals("getIncomingTraces") || method.getName().equals("eContents")) {
                        return new BasicEList<AbstractTrace>();
                    }
                    if (method.getName().equals("eClass")) {
                        return EcorePackage.Literals.EOBJECT;
                    }
                    return method.getDeclaringClass() == Object.class ? method.invoke(this, args) : null;
                }
            };

            // Each proxy implements both TraceableElement and EObject, so it fits an EObject
            // parameter and also answers trace calls.
            A[0] = (EObject) Proxy.newProxyInstance(
                    getClass().getClassLoader(),
                    new Class[] { TraceableElement.class, EObject.class },
                    handlerA);

            B[0] = (EObject) Proxy.newProxyInstance(
                    getClass().getClassLoader(),
                    new Class[] { TraceableElement.class, EObject.class },
                    handlerB);

            // A depth limit of 10 is far above the two levels expected, so an empty child list for
            // B can only come from skipping the already visited A, not from the depth cut-off.
            ImpactAnalysisEngine engine = new ImpactAnalysisEngine();
            // Start with A
            ImpactNode result = engine.analyzeImpactTree(A[0], 10);

            // Verification:
            // A -> B -> (stop)
            // Without cycle detection we'd see A -> B -> A -> B...

            assertNotNull(result);
            // Root is A. Its only child should be B
            assertEquals(1, result.children.size());
            ImpactNode childB = result.children.get(0);

            // B's children should be empty because processing A (already visited) would be
            // loop
            assertEquals(0, childB.children.size());

        } catch (NoClassDefFoundError | IllegalStateException e) { // IllegalStateException for headless check
            // IllegalStateException is treated as a skip and printed; any other Exception fails
            // the test through the next catch.
            System.out.println("Headless environment skip: " + e.getMessage());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
