/*
 * A stand-in for EMF Transaction's recording command: doExecute changes the model freely; the
 * domain's command stack records the changes and undoes them.
 */
package org.eclipse.emf.transaction;

import org.eclipse.emf.common.command.AbstractCommand;

public abstract class RecordingCommand extends AbstractCommand {

    protected final TransactionalEditingDomain domain;

    public RecordingCommand(TransactionalEditingDomain domain) {
        this(domain, null);
    }

    public RecordingCommand(TransactionalEditingDomain domain, String label) {
        super(label);
        this.domain = domain;
    }

    @Override
    protected boolean prepare() {
        return true;
    }

    @Override
    public void execute() {
        doExecute();
    }

    @Override
    public void redo() {
        execute();
    }

    protected abstract void doExecute();
}
