/*
 * Declares StepResult, an interface with no members.
 */
package abbi.io.abbisdk;

public interface StepResult {
}
