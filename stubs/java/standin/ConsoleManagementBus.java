// Stand-in for the device's management bus: it prints each published command and hands the
// statuses read by the host to the one subscribed listener.
package standin;

import com.ge.dspmicro.managementbus.api.command.internal.ICommandCommInternal;
import com.ge.dspmicro.managementbus.api.command.internal.ICommandStatusListener;
import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;
import com.google.protobuf.util.JsonFormat;

final class ConsoleManagementBus implements ICommandCommInternal {

    private ICommandStatusListener listener;

    @Override
    public void publishCommand(String appId, EdgeCommand command) throws Exception {
        System.out.println("bus: to app " + appId + ": " + JsonFormat.printer().omittingInsignificantWhitespace().print(command));
    }

    @Override
    public void subscribeCommandStatus(ICommandStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void unsubscribeCommandStatus() {
        listener = null;
    }

    void deliverStatus(String appId, CommandStatus status) {
        if (listener == null) {
            System.err.println("bus: no status listener, status of app " + appId + " dropped");
            return;
        }
        listener.statusReceived(appId, status);
    }
}
