package splg.batchgrouper;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * A test that runs the batch on a fresh copy of the test home in a temporary folder.
 */
abstract class BatchTest {

	@TempDir
	Path tmp;

	TestHome home;

	@BeforeEach
	void createHome() throws Exception {
		home = new TestHome(tmp);
	}
}
