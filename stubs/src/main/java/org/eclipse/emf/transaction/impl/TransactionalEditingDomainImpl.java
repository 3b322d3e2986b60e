/*
 * A stand-in for EMF Transaction's editing domain. Its command stack runs each command as a
 * transaction: a ChangeRecorder records the resource set's changes and notifications; the
 * pre-commit listeners may throw RollbackException, which reverts every change and keeps the
 * command off the undo stack; then the post-commit listeners get the notifications. Undo and
 * redo replay the recorded change description.
 */
package org.eclipse.emf.transaction.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CommandWrapper;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.change.ChangeDescription;
import org.eclipse.emf.ecore.change.util.ChangeRecorder;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.transaction.ResourceSetChangeEvent;
import org.eclipse.emf.transaction.ResourceSetListener;
import org.eclipse.emf.transaction.RollbackException;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

public class TransactionalEditingDomainImpl extends AdapterFactoryEditingDomain implements TransactionalEditingDomain {

    private final List<ResourceSetListener> listeners = new CopyOnWriteArrayList<>();

    public TransactionalEditingDomainImpl(ResourceSet resourceSet) {
        super(new ComposedAdapterFactory(), new TransactionalCommandStack(), resourceSet);
        ((TransactionalCommandStack) commandStack).domain = this;
        resourceSet.eAdapters().add(new EditingDomainProvider(this));
    }

    @Override
    public void addResourceSetListener(ResourceSetListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    private static class TransactionalCommandStack extends BasicCommandStack {

        private TransactionalEditingDomainImpl domain;

        @Override
        public void execute(Command command) {
            if (command == null || !command.canExecute()) {
                return;
            }
            List<Notification> notifications = new ArrayList<>();
            ChangeRecorder recorder = new ChangeRecorder() {
                @Override
                public void notifyChanged(Notification notification) {
                    notifications.add(notification);
                    super.notifyChanged(notification);
                }
            };
            recorder.beginRecording(Collections.singleton(domain.getResourceSet()));
            try {
                command.execute();
            } catch (RuntimeException e) {
                recorder.endRecording().apply();
                recorder.dispose();
                throw e;
            }
            ChangeDescription change = recorder.endRecording();
            recorder.dispose();
            ResourceSetChangeEvent event = new ResourceSetChangeEvent(domain, notifications);
            try {
                for (ResourceSetListener listener : domain.listeners) {
                    if (!listener.isPostcommitOnly()) {
                        // The returned trigger command is dropped here, unlike EMF Transaction,
                        // which runs it inside the same transaction before commit.
                        listener.transactionAboutToCommit(event);
                    }
                }
            } catch (RollbackException e) {
                change.apply();
                System.err.println("[Transaction] Rolled back: " + e.getMessage());
                return;
            }
            while (commandList.size() > top + 1) {
                commandList.remove(commandList.size() - 1).dispose();
            }
            commandList.add(new CommandWrapper(command) {
                @Override
                public void undo() {
                    change.applyAndReverse();
                }

                @Override
                public void redo() {
                    change.applyAndReverse();
                }
            });
            top++;
            mostRecentCommand = command;
            notifyListeners();
            for (ResourceSetListener listener : domain.listeners) {
                if (!listener.isPrecommitOnly()) {
                    // A post-commit listener that throws stops the rest and reaches the caller
                    // here, whereas EMF Transaction catches and logs such errors.
                    listener.resourceSetChanged(event);
                }
            }
        }
    }
}
