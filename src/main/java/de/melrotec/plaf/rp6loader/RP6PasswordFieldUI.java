/*
 * Empty BasicPasswordFieldUI subclass that declares no createUI of its own.
 */
package de.melrotec.plaf.rp6loader;

import javax.swing.plaf.basic.BasicPasswordFieldUI;

public class RP6PasswordFieldUI extends BasicPasswordFieldUI
{
}
