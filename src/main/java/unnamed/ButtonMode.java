/*
 * Three button layouts: one button, in progress, or two buttons.
 */
package unnamed;

public enum ButtonMode {
    MODE_SINGLE_BUTTON,
    MODE_IN_PROGRESS,
    MODE_TWO_BUTTONS
}
