/*
 * Declares a final class with no members.
 */
package au.gov.priravex.tmr.traffic.menu.menus;

public final class MenuHelper
{
}
