/*
 * Looks up user-facing texts by key in a resource bundle held by one lazily created shared
 * instance, formatting arguments with MessageFormat. A missing bundle or key is logged and the key
 * itself is returned, so callers always get a string.
 */
package com.ge.dspmicro.commandhandler.managementbus.impl;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagementBusCommandHandlerResources {

    private static final String          BUNDLE  = "ManagementBusCommandHandlerResources";
    private static Logger                       _logger = LoggerFactory.getLogger(ManagementBusCommandHandlerResources.class);

    private static ManagementBusCommandHandlerResources _resource;
    private ResourceBundle               resources;

    /**
     * A missing bundle leaves resources null and is logged instead of thrown, so getString falls
     * back to returning keys.
     */
    protected ManagementBusCommandHandlerResources() {

        try {
            resources = ResourceBundle.getBundle(BUNDLE);

        } catch (MissingResourceException ee) {
            _logger.error("Missing Resource Bundle " + BUNDLE, ee);
        }
    }

    /**
     * Get Resources
     * 
     * @return ManagementBusCommandHandlerResources
     */
    public static ManagementBusCommandHandlerResources getInstance() {
        // Created on the first call and reused after that.
        if (_resource == null) {
            _resource = new ManagementBusCommandHandlerResources();
        }
        return _resource;
    }

    /**
     * @return ResourceBundle
     */
    public ResourceBundle getResourceBundle() {
        return resources;
    }

    /**
     * Return value for key with no arguments.
     */
    public String getString(String key) {
        // For example, getString("not.found") returns "not.found" when the bundle or the key is
        // absent.
        if (resources == null) {
            _logger.error("Missing Resource Bundle " + BUNDLE);
            return key;
        }

        try {
            return resources.getString(key);
        } catch (MissingResourceException ee) {
            _logger.warn("Missing resource key=" + key);
            return key;
        }
    }

    /**
     * Return value for key formatted with the given arguments.
     */
    public String getString(String key, Object... args) {

        // The looked-up text is the pattern, or the key when missing; a pattern "{0} not found"
        // with the argument "X" gives "X not found".
        MessageFormat formatter = new MessageFormat(getString(key));
        return formatter.format(args);
    }

}
