/*
 * Maps a numeric step type to a new StepHandler; types 0 and 1 and any unlisted value give an
 * ElementStep, and each other listed type gets its own handler.
 */
package abbi.io.abbisdk;

public class StepFactory {
    public static StepHandler create(int type) {
        switch (type) {
            case 0:
            case 1: return new ElementStep();
            case 2: return new PassStep();
            case 3: return new WaitForStepHandler();
            case 4: return new DataStep();
            case 5: return new SplitStep();
            case 6: return new SkipStep();
            case 7: return new NoopStep();
            default: return new ElementStep();
        }
    }
}
