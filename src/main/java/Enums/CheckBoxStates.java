package Enums;

/**
 * States of the three-state "select all" button: none, all or some items ticked.
 */
public enum CheckBoxStates {
    UnSelected,
    Selected,
    Minus
}
