/*
 * Routes cloud commands of the management-bus type. An "uploadconfig" command is handled here: the
 * cached config.zip of the app named by the command's handler type is sent by HTTP PUT to the
 * command's URL. Every other command is published to the management bus under its handler type.
 * Status results, from this class's own processing and from bus apps through statusReceived, are
 * turned into CommandStatus messages and submitted to the cloud gateway. OSGi set/unset methods
 * keep the service fields current, keep the status subscription in step with the bound bus
 * service, and create or release the HTTP client along with its factory.
 */
package com.ge.dspmicro.commandhandler.managementbus.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.frameworkcomm.ICommandHandler;
import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.dspmicro.managementbus.api.command.internal.ICommandCommInternal;
import com.ge.dspmicro.managementbus.api.command.internal.ICommandStatusListener;
import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;
import com.google.protobuf.util.Timestamps;

import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles commands from cloud for Management Bus related commands
 */

@Component(name = ManagementBusCommandHandler.SERVICE_PID, provide = ICommandHandler.class, configurationPolicy = ConfigurationPolicy.ignore)
public class ManagementBusCommandHandler implements ICommandHandler, ICommandStatusListener {

    private static Logger                                _logger                        = LoggerFactory.getLogger(ManagementBusCommandHandler.class);
    /**
     * Shared message source; every status and log text is looked up by key here, and a missing key
     * comes back as the key text itself.
     */
    private static ManagementBusCommandHandlerResources  _resources                     = ManagementBusCommandHandlerResources.getInstance();

    public static final String                           SERVICE_PID                    = "com.ge.dspmicro.commandhandler.managementbus";
    /* Command handler type for command from cloud to remote management */
    public static final String                           COMMAND_TYPE                   = "___MANAGEMENT_BUS___";

    /* Command to upload the current deployed config */
    private static final String                          COMMAND_NAME_UPLOAD_CONFIG     = "uploadconfig";
    /**
     * Used both as the file name looked up on disk and as the file name of the uploaded multipart
     * part.
     */
    private static final String                          APP_CONFIG_FILE_NAME           = "config.zip";
    /**
     * Uses the predix.data.dir system property when set, otherwise the process working directory
     * (user.dir).
     */
    private static final String                          PREDIX_MACHINE_DATA_ROOT       = (System.getProperty("predix.data.dir") == null ? System.getProperty("user.dir")
            : System.getProperty("predix.data.dir"));
    /**
     * Resolves to <data root>/appdata/packagehandler-managementbus/cachedConfigs, so an app's
     * config is expected at cachedConfigs/<appId>/config.zip; it is computed once at class load,
     * so a later change to the property has no effect.
     */
    private static final Path                            CACHED_CONFIG_ROOT             = Paths.get(PREDIX_MACHINE_DATA_ROOT, "appdata", "packagehandler-managementbus", "cachedConfigs");

    /* Service Dependencies */
    private ICommandCommInternal                         commandComm;
    private ICloudGateway                                cloudGateway;
    /**
     * Stays null when no factory is bound or client creation failed; upload commands then fail
     * with the not-enrolled message.
     */
    private IHttpClient                                  httpClient;
    private IPredixCloudHttpClientFactory                httpClientFactory;
    private IClientIdentity                              clientIdentity;

    // ***** OSGI Lifecycle Methods

    @Activate
    public void activate(ComponentContext ctx) throws ConfigurationException {
        
        // Registers this instance so statuses reported by bus apps reach statusReceived; skipped
        // when the bus reference is not yet bound.
        if (commandComm != null) {
            commandComm.subscribeCommandStatus(this);
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug(ctx.getBundleContext().getBundle().getSymbolicName() + " Service Started");
        }
    }

    @Deactivate
    public void deactivate(ComponentContext ctx) {
        if (commandComm != null) {
            commandComm.unsubscribeCommandStatus();
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug(ctx.getBundleContext().getBundle().getSymbolicName() + " Service Stopped");
        }
        
        // Releases the HTTP client through the factory that created it.
        closeHttpClient();
    }

    /**
     * ICommandHandler
     */
    @Override
    public String getKey() {
        return COMMAND_TYPE;
    }

    @Override
    public void processCommand(EdgeCommand command) {
        // Taken before any checks so the reported start time covers the whole handling of the
        // command.
        long startTime = System.currentTimeMillis();
        
        // A null command has no id to report against, so it is only logged at debug level and no
        // status is sent.
        if (command == null) {
            if (_logger.isDebugEnabled()) {
                _logger.debug(_resources.getString("null.parameter", "command"));
            }
            return;
        }
        
        // Upload requests are handled locally and are never published to the bus.
        if (COMMAND_NAME_UPLOAD_CONFIG.equals(command.getCommand())) {
            processUploadConfig(command, startTime);
            return;
        }
        
        // Default is to publish to any registered listeners based on commandhandler type
        if (commandComm == null) {
            // The same text is sent as the status message and, timestamped, as the detailed
            // message.
            String msg = _resources.getString("not.found", "Management Bus service");
            _logger.error(msg);
            submitCommandStatus(command.getId(), TaskStatus.FAILURE, msg, formatMessage(msg), startTime);
            return;
        }
        
        try {
            // The command's own handler type selects the bus app that receives it.
            commandComm.publishCommand(command.getCommandHandlerType(), command);

            String msg = _resources.getString("ManagementBusCommandHandler.publish.command.success", command.getCommand(),
                    command.getCommandHandlerType());
            if (_logger.isDebugEnabled()) {
                _logger.debug(msg);
            }
            // DELIVERED only records the hand-off to the bus; later statuses from the app arrive
            // through statusReceived.
            submitCommandStatus(command.getId(), TaskStatus.DELIVERED, msg, formatMessage(msg), startTime);

        } catch (Exception e) {
            String msg = _resources.getString("ManagementBusCommandHandler.publish.command.fail", command.getCommand(),
                    command.getCommandHandlerType());
            _logger.error(msg, e);

            // The full stack trace becomes the detailed message so the cloud side sees the cause.
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            submitCommandStatus(command.getId(), TaskStatus.FAILURE, msg, formatMessage(errors.toString()), startTime);
        }
    }
    
    /**
     * ICommandStatusListener
     */
    @Override
    public void statusReceived(String appId, CommandStatus status) {
        if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("ManagementBusCommandHandler.commandstatus.received", appId, status.toString()));
        }
        
        // Relays the app's status unchanged; appId is used only for the debug log.
        submitCommandStatus(status);
    }
    

    // ***** Command Status methods

    /**
     * Utility method to facilitate the creation and reporting of command status.
     * 
     * @param taskId
     *            id of the command that this status is associated to
     * @param status
     *            of the task
     * @param statusMessage
     *            message for the status taken from the resources
     * @param detailMessage
     *            additional details from the status
     * @param startTime
     *            time the command started processing
     */
    private void submitCommandStatus(String taskId, TaskStatus status, String statusMessage, String detailMessage, long startTime) {

        CommandStatus.Builder builder = CommandStatus.newBuilder();
        builder.setTaskId(taskId);
        builder.setStatus(status);
        builder.setStartTime(Timestamps.fromMillis(startTime));
        // The end time is the moment the status is built, so end minus start is the handling time.
        builder.setEndTime(Timestamps.fromMillis(System.currentTimeMillis()));
        
        // Null or empty texts leave the optional fields unset instead of sending empty strings.
        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            builder.setStatusMessage(statusMessage);
        }
        
        if ((detailMessage != null) && (detailMessage.length() > 0)) {
            builder.setStatusDetailedMessage(detailMessage);
        }

        submitCommandStatus(builder.build());
    }

    /**
     * Utility method to submit the pre-built Command Status to Cloud Gateway.
     * 
     * @param status
     *            the status to report
     */
    private void submitCommandStatus(CommandStatus status) {

        if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("ManagementBusCommandHandler.commandstatus.submit", status));
        }

        // Without a bound gateway the status is logged and dropped; it is not queued or retried.
        if (cloudGateway == null) {
            _logger.error(_resources.getString("not.found", "Cloud Gateway service"));
            return;
        }

        cloudGateway.submitStatus(status);
    }

    // ***** Service Dependency Methods

    @Reference
    public void setCommandComm(ICommandCommInternal commandComm) {
        // Rebinding the same service is a no-op, which avoids an unsubscribe/subscribe round trip.
        if ((commandComm != null) && commandComm.equals(this.commandComm))
            return;

        // The old service is unsubscribed before it is replaced so it no longer calls back into
        // this handler.
        if (this.commandComm != null)
            this.commandComm.unsubscribeCommandStatus();

        this.commandComm = commandComm;
        if (this.commandComm != null)
            this.commandComm.subscribeCommandStatus(this);
    }

    /**
     * The argument is ignored: whatever service is currently bound gets unsubscribed and cleared.
     */
    public void unsetCommandComm(ICommandCommInternal commandComm) {
        if (this.commandComm != null)
            this.commandComm.unsubscribeCommandStatus();

        this.commandComm = null;
    }

    @Reference
    public void setCloudGateway(ICloudGateway cloudGateway) {
        this.cloudGateway = cloudGateway;
    }

    public void unsetCloudGateway(ICloudGateway cloudGateway) {
        this.cloudGateway = null;
    }

    /**
     * Optional reference, so the component can run with no factory; uploads then fail because
     * httpClient stays null.
     */
    @Reference(type = '?')
    public void setHttpClientFactory(IPredixCloudHttpClientFactory service) {
        httpClientFactory = service;
        
        try {
            // The client is created as soon as the factory is bound; on ConfigurationException the
            // factory is kept but httpClient is left unchanged.
            httpClient = httpClientFactory.createPredixCloudHttpClient();

        } catch (ConfigurationException e) {
            _logger.error(_resources.getString("ManagementBusCommandHandler.createHttpClientError"), e);
        }
    }

    public void unsetHttpClientFactory(IPredixCloudHttpClientFactory service) {
        // The argument is ignored; cleanup is done by closeHttpClient.
        closeHttpClient();
    }

    private void closeHttpClient() {
        if (httpClient != null) {
            // The client is returned to the factory that made it, and both fields are cleared
            // together; when no client exists the factory field is left as is.
            httpClientFactory.deleteHttpClient(httpClient);
            httpClient = null;
            httpClientFactory = null;
        }
    }

    @Reference
    public void setClientIdentity(IClientIdentity clientIdentity) {
        this.clientIdentity = clientIdentity;
    }

    public void unsetClientIdentity(IClientIdentity clientIdentity) {
        this.clientIdentity = null;
    }

    // ***** Command Processing methods

    /**
     * Private method for processing the uploadconfig command specifically.
     * 
     * @param command passed in to the command handler
     * @param startTime time that this command was received by this command handler
     */
    private void processUploadConfig(EdgeCommand command, long startTime) {
    
        String appId = command.getCommandHandlerType();
        // Collects timestamped lines across the upload steps; each reportStatus call appends its
        // own message and sends the whole log as the detailed message.
        StringBuffer statusDetailedMessage = new StringBuffer();
        String msg = _resources.getString("ManagementBusCommandHandler.uploadConfig.start", appId);
        
        statusDetailedMessage.append(formatMessage(msg));
        if (_logger.isDebugEnabled()) {
            _logger.debug(msg);
        }
        
        // A missing HTTP client is reported with the same not-enrolled message as an unenrolled
        // device.
        if ((httpClient == null) || !clientIdentity.isEnrolled()) {
            reportStatus(command, TaskStatus.FAILURE, _resources.getString("ManagementBusCommandHandler.deviceNotEnrolled"), statusDetailedMessage, startTime);
            return;
        }
        
        // Attempt to access config file in appdata folder, since it should be
        // located in config file location of currently deployed app
        String uploadUrl = command.getUrl();
        // An empty URL fails before any file access.
        if (uploadUrl.isEmpty()) {
            reportStatus(command, TaskStatus.FAILURE, _resources.getString("ManagementBusCommandHandler.uploadConfig.urlMissing"), statusDetailedMessage, startTime);
            return;
        }
    
        try {
            // File and network access run with this code's own permissions when a security manager
            // is in place.
            AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
                @Override
                public Void run() {
                    try {
                        // The resolved path must stay under the cache root: an appId such as
                        // "../../x" makes configFilePath normalize outside cachedConfigs, and it
                        // is then reported as config-not-found.
                        Path configRoot = CACHED_CONFIG_ROOT.toAbsolutePath().normalize();
                        Path configFilePath = Paths.get(CACHED_CONFIG_ROOT.toString(), appId, APP_CONFIG_FILE_NAME);
                        if (!configFilePath.toAbsolutePath().normalize().startsWith(configRoot) || !configFilePath.toFile().exists()) {
                            reportStatus(command, TaskStatus.FAILURE,
                                    _resources.getString("ManagementBusCommandHandler.uploadConfig.configNotFound", appId), statusDetailedMessage, startTime);
                            return null;
                        }

                        // uploadConfig reports its own success or failure, so nothing more is
                        // reported here.
                        uploadConfig(command, configFilePath, startTime, statusDetailedMessage);
                        
                    } catch (Exception e) {
                        // Exceptions are turned into a FAILURE status inside the action instead of
                        // escaping from run.
                        reportStatus(command, TaskStatus.FAILURE, _resources.getString("ManagementBusCommandHandler.uploadConfig.fail", appId, e),
                                statusDetailedMessage, startTime);
                    }
                    
                    return null;
                }
            });
        } catch (PrivilegedActionException e) {
            reportStatus(command, TaskStatus.FAILURE, _resources.getString("ManagementBusCommandHandler.uploadConfig.fail", appId, e), statusDetailedMessage,
                    startTime);
        }
    }

    /**
     * Private method for performing the config zip file upload with http put method.
     */
    private void uploadConfig(final EdgeCommand command, final Path configFilePath, final long startTime, final StringBuffer statusDetailedMessage) {
    
        final String appId = command.getCommandHandlerType();
    
        HttpResponseWrapper response = null;
        // try-with-resources closes the file stream after the response has been handled or an
        // exception has been reported.
        try (FileInputStream configFileStream = new FileInputStream(configFilePath.toFile())) {
            // One multipart part named "config", whose content is streamed from the cached file
            // under the name config.zip.
            HttpEntity entity = MultipartEntityBuilder.create().addPart("config", new InputStreamBody(configFileStream, APP_CONFIG_FILE_NAME)).setContentType(ContentType.MULTIPART_FORM_DATA).build();
            // A malformed URL throws URISyntaxException, which the catch below reports as a
            // failure.
            HttpPut request = new HttpPut(new URI(command.getUrl()));
            request.setEntity(entity);

            // The device UUID header goes with the upload.
            request.setHeader("Predix-Device-UUID", clientIdentity.getDeviceUUID());

            String msg = _resources.getString("ManagementBusCommandHandler.uploadConfig.upload", appId);
            statusDetailedMessage.append(formatMessage(msg));
            _logger.debug(msg);

            response = httpClient.sendRequest(request);
            // A null response is reported as its own failure, separate from an HTTP error code.
            if (response == null) {
                reportStatus(command, TaskStatus.FAILURE, _resources.getString("ManagementBusCommandHandler.uploadConfig.responseNull"),
                        statusDetailedMessage, startTime);
                return;
            }

            // Only 200, 201, 202 and 204 count as success; any other code, for example 403, is
            // reported as a failure whose message includes the code.
            if ((response.getStatusCode() == HttpStatus.SC_OK) || (response.getStatusCode() == HttpStatus.SC_CREATED)
                    || (response.getStatusCode() == HttpStatus.SC_ACCEPTED) || (response.getStatusCode() == HttpStatus.SC_NO_CONTENT)) {

                reportStatus(command, TaskStatus.SUCCESS,
                        _resources.getString("ManagementBusCommandHandler.uploadConfig.success", appId), statusDetailedMessage, startTime);

            } else {
                reportStatus(command, TaskStatus.FAILURE, _resources.getString("ManagementBusCommandHandler.uploadConfig.fail", appId, response.getStatusCode()),
                        statusDetailedMessage, startTime);
            }

        } catch (Exception e) {
            reportStatus(command, TaskStatus.FAILURE, _resources.getString("ManagementBusCommandHandler.uploadConfig.fail", appId, e),
                    statusDetailedMessage, startTime);
        }
    }

    /**
     * Failures are logged at error level and other outcomes at debug level; the same message is
     * then used as the status message and also appended to the step log, which is sent as the
     * detailed message.
     */
    private void reportStatus(EdgeCommand command, TaskStatus status, String message, StringBuffer statusDetailedMessage, long startTime) {
        
        if (TaskStatus.FAILURE.equals(status)) {
            _logger.error(message);
            
        } else if (_logger.isDebugEnabled()) {
            _logger.debug(message);
        }
        
        statusDetailedMessage.append(formatMessage(message));
        submitCommandStatus(command.getId(), status, message, statusDetailedMessage.toString(), startTime);
    }

    /**
     * Produces one line such as "<Date.toString()> | <runtime class name> | message" followed by a
     * newline, so appended messages read as a log.
     */
    private String formatMessage(String message) {
        return (new Date()).toString() + " | " + this.getClass().getName() + " | " + message + "\n";
    }

}
