// Stand-in for the host framework that loads the bundle: it creates the handler, binds its
// services as the framework would, activates it and feeds it commands and statuses from stdin.
package standin;

import com.ge.dspmicro.commandhandler.managementbus.impl.ManagementBusCommandHandler;
import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;
import com.google.protobuf.util.JsonFormat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

/**
 * Input, a line each: {@code command <EdgeCommand as JSON>} or {@code status <appId> <CommandStatus as JSON>}.
 */
public final class Host {

    public static void main(String[] args) throws Exception {
        ManagementBusCommandHandler handler = new ManagementBusCommandHandler();
        ConsoleManagementBus bus = new ConsoleManagementBus();
        handler.setCommandComm(bus);
        handler.setCloudGateway(new ConsoleCloudGateway());
        handler.setClientIdentity(new PropertyClientIdentity());
        handler.setHttpClientFactory(new ApacheHttpClientFactory());

        Bundle bundle = answering(Bundle.class, "getSymbolicName", ManagementBusCommandHandler.SERVICE_PID);
        ComponentContext ctx = answering(ComponentContext.class, "getBundleContext", answering(BundleContext.class, "getBundle", bundle));
        handler.activate(ctx);
        System.out.println("registered command handler " + handler.getKey());

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;) {
            String[] words = line.trim().split("\\s+", 3);
            try {
                if (words[0].equals("command") && (words.length > 1)) {
                    EdgeCommand.Builder command = EdgeCommand.newBuilder();
                    JsonFormat.parser().merge(line.trim().substring("command".length()), command);
                    handler.processCommand(command.build());
                } else if (words[0].equals("status") && (words.length == 3)) {
                    CommandStatus.Builder status = CommandStatus.newBuilder();
                    JsonFormat.parser().merge(words[2], status);
                    bus.deliverStatus(words[1], status.build());
                } else if (!words[0].isEmpty()) {
                    System.err.println("skipped, not a command or status line: " + line);
                }
            } catch (Exception e) {
                System.err.println("skipped, " + e.getMessage() + ": " + line);
            }
        }
        handler.deactivate(ctx);
    }

    /** A proxy of the given type whose one method answers the value; any other method is unsupported. */
    private static <T> T answering(Class<T> type, String method, Object value) {
        return type.cast(Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[] { type }, (proxy, m, a) -> {
            if (m.getName().equals(method)) {
                return value;
            }
            throw new UnsupportedOperationException(m.getName());
        }));
    }
}
