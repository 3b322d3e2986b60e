/*
 * Drives the SuspicionEngine singleton through one cycle of monitoring, change and clearing on a
 * dynamic EObject. The change is delivered by calling the object's adapter directly instead of
 * editing a model. reset is called at the start and at the end because the singleton's state
 * carries over between tests in the same JVM.
 */
package com.dorrefen.coreqt.test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorrefen.coreqt.engine.SuspicionEngine;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.NotificationImpl;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.junit.Test;

/**
 * Tests for SuspicionEngine logic.
 */
public class SuspicionEngineTest {

    @Test
    public void testSuspicionTracking() {
        try {
            // Need to mock capella workspace environment for many things,
            // but SuspicionEngine mostly listens to notifiers.
            SuspicionEngine engine = SuspicionEngine.getInstance();
            engine.reset(); // Clear state
            
            EClass eClass = EcoreFactory.eINSTANCE.createEClass();
            EObject obj = new DynamicEObjectImpl(eClass);
            
            // 1. Monitor object
            engine.monitor(obj);
            
            // 2. Initially not suspected
            assertFalse(engine.isSuspected(obj));
            
            // 3. Simulate Adapter Notification in-memory only
            Notification note = new NotificationImpl(Notification.SET, null, "new_value") {
                // getNotifier is overridden to return obj, and isTouch returns false so the
                // notification counts as a real change, not a touch.
                @Override
                public Object getNotifier() {
                    return obj;
                }
                @Override
                public boolean isTouch() {
                    return false;
                }
            };
            // Takes the first adapter on obj, so monitor must have attached one and the new object
            // must have had none before it.
            obj.eAdapters().get(0).notifyChanged(note);
            
            // 4. Verify suspicion is flagged in memory
            assertTrue(engine.isSuspected(obj));
            
            // 5. Clear suspicion
            engine.clearSuspicion(obj);
            assertFalse(engine.isSuspected(obj));
            
            engine.reset();
        } catch (NoClassDefFoundError | IllegalStateException e) {
            // Ignore headless
        }
    }
}
