/*
 * Declares an empty class with no members or behavior.
 */
package jp.co.rensalio.chicken.util.lib;

public class Sync {
}
