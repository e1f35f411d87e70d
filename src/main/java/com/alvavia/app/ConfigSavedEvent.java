/*
 * A Spring application event whose source is the JDialog that publishes it.
 */
package com.alvavia.app;

import javax.swing.JDialog;

import org.springframework.context.ApplicationEvent;

public class ConfigSavedEvent extends ApplicationEvent {
    
    public ConfigSavedEvent(JDialog source) {
        super(source);
    }
    
}
