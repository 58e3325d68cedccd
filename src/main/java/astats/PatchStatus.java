package astats;

/** placeholder: filled by issue 8 */
public final class PatchStatus {
    static void report() {
    }
}
