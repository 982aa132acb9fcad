// Stand-in for the cloud gateway (the cloud itself is not rebuilt): it prints each submitted
// status as one JSON line on stdout.
package standin;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;

final class ConsoleCloudGateway implements ICloudGateway {

    @Override
    public void submitStatus(CommandStatus status) {
        try {
            System.out.println("gateway: " + JsonFormat.printer().omittingInsignificantWhitespace().print(status));
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalStateException(e);
        }
    }
}
