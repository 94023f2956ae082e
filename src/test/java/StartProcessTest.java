import Helpers.StaticHelpers;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Issue 10: StaticHelpers.startProcess, which the Windows start and exit parts and the Linux group
 * check rest on, returns the output of the command it runs.
 */
class StartProcessTest {
    @Test
    void startProcessReturnsTheCommandOutput() {
        // trim drops the line ending that echo appends.
        assertEquals("hello world", StaticHelpers.startProcess("echo hello world").trim());
    }
}
