/*
 * Builds the Debugger and common tabs of an MCU launch configuration and passes apply and delete
 * events on to the Debugger tab. createTabs stores the Debugger tab and registers the group as a
 * launch configuration listener, which dispose removes again. performApply and
 * launchConfigurationRemoved use that stored tab, so they depend on createTabs having run first.
 */
package fr.ac6.mcu.debug.ui;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationListener;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

/**
 * Tabs of an MCU launch configuration: the Debugger tab and the common tab. The Debugger tab is
 * told when the configuration is applied and when a configuration is deleted, so it can keep the
 * OpenOCD scripts tidy.
 */
public class MCUGDBJtagLaunchConfigurationTabGroup extends AbstractLaunchConfigurationTabGroup
		implements IMxUGDBJtagLaunchConfigurationTabGroup, ILaunchConfigurationListener {

	private IMxUDebuggerTab debuggerTab;

	@Override
	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		debuggerTab = new MCUDebuggerTab();
		setTabs(new ILaunchConfigurationTab[] { debuggerTab.getAbstractLaunchConfigurationTab(), new CommonTab() });
		// Registered only after debuggerTab is set, so a removal event always finds the tab.
		DebugPlugin.getDefault().getLaunchManager().addLaunchConfigurationListener(this);
	}

	@Override
	public void setDefaults(IProject project, ILaunchConfigurationWorkingCopy configuration) throws CoreException {
		configuration.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, project.getName());
		// A fresh tab gives the defaults, so this works without createTabs having run.
		new MCUDebuggerTab().doSetDefaults(configuration);
	}

	@Override
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		// The tabs write their attributes first, so the Debugger tab's hook sees the applied
		// values.
		super.performApply(configuration);
		debuggerTab.doOnTabGroupApply(configuration);
	}

	@Override
	public void dispose() {
		DebugPlugin.getDefault().getLaunchManager().removeLaunchConfigurationListener(this);
		super.dispose();
	}

	@Override
	public void launchConfigurationRemoved(ILaunchConfiguration configuration) {
		// Called for every configuration the launch manager removes while the group is registered,
		// not only the one being edited.
		debuggerTab.doOnLaunchConfigurationRemoval(configuration);
	}

	@Override
	public void launchConfigurationAdded(ILaunchConfiguration configuration) {
	}

	@Override
	public void launchConfigurationChanged(ILaunchConfiguration configuration) {
	}
}
