/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package com.jalbenix.app.quarkifihome.ui.listeners;

public class BottomBarListener
{
}
