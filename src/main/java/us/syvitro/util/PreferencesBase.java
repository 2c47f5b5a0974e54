/*
 * Empty base type that AppPreferences extends; it declares no members.
 */
package us.syvitro.util;

public class PreferencesBase {
}
