// Stand-in for the host framework's API: only the members that the handler calls.
package com.ge.dspmicro.managementbus.api.command.internal;

import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;

/**
 * Receives the statuses that apps report on the management bus.
 */
public interface ICommandStatusListener {

    void statusReceived(String appId, CommandStatus status);
}
