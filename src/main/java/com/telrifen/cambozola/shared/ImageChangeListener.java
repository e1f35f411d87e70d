package com.telrifen.cambozola.shared;

import java.util.EventListener;

/**
 * Identifies any listener for image change events.  Sadly, there is no such
 * thing in the AWT interfaces.
 *
 */
public interface ImageChangeListener extends EventListener
{
}
