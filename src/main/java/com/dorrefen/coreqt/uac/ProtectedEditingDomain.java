package com.dorrefen.coreqt.uac;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CommandStack;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;

/**
 * AdapterFactoryEditingDomain backed by CoreQT's CommandStack, but with RBAC checks.
 * The GUI should disable editing contributions when checkRole() returns false.
 */
public class ProtectedEditingDomain extends AdapterFactoryEditingDomain {

	public ProtectedEditingDomain(AdapterFactory adapterFactory, CommandStack commandStack) {
		super(adapterFactory, commandStack);
	}

	public void executeCommand(Command command) {
		if (!PermissionService.checkRole(PermissionService.EDIT_ELEMENT, UserSession.getCurrent())) {
			UserRecord rec = UserSession.getCurrent().getUser();
			Role currentRole = (rec != null ? rec.getRole() : Role.READER);
			throw new PermissionException(PermissionService.EDIT_ELEMENT, currentRole);
		}
		getCommandStack().execute(command);
	}
}
