// Stand-in for the host framework's API: only the members that the handler calls.
package com.ge.dspmicro.device.api.frameworkcomm;

import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;

/**
 * Receives the cloud commands sent under its key.
 */
public interface ICommandHandler {

    String getKey();

    void processCommand(EdgeCommand command);
}
