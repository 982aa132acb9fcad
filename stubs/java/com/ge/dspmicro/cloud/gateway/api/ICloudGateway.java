// Stand-in for the host framework's API: only the members that the handler calls.
package com.ge.dspmicro.cloud.gateway.api;

import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;

/**
 * Sends the status of a command back to the cloud.
 */
public interface ICloudGateway {

    void submitStatus(CommandStatus status);
}
