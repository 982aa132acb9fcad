// Stand-in for the host framework's API: only the members that the handler calls.
package com.ge.dspmicro.managementbus.api.command.internal;

import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;

/**
 * The device's management bus: carries commands to apps and their statuses back.
 */
public interface ICommandCommInternal {

    void publishCommand(String appId, EdgeCommand command) throws Exception;

    void subscribeCommandStatus(ICommandStatusListener listener);

    void unsubscribeCommandStatus();
}
