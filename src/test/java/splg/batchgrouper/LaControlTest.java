package splg.batchgrouper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * LACTRL and LACTRLCODE of 1_SPLG.txt as the hospital's service list decides them.
 */
class LaControlTest extends BatchTest {

	private static String fields(String burnr, String plz, String kanton, String fallid, int age) {
		return "burnr=" + burnr + ";plz=" + plz + ";wohnkanton=" + kanton + ";fallid=" + fallid + ";agey=" + age + ";falltyp=A:3:1";
	}

	@Test
	void serviceListDecidesTheControlCode() throws Exception {
		home.write("1_input/faelle.txt",
				TestHome.textCase(fields("71291845", "8091", "ZH", "OK", 70), "N40", "602910")
				+ TestHome.textCase(fields("71283734", "8008", "ZH", "FEHLT", 70), "N40", "602910")
				+ TestHome.textCase(fields("71291845", "8091", "BE", "KEINE", 70), "N40", "602910")
				+ TestHome.textCase(fields("71291845", "8091", "ZH", "ZUSATZ", 67), "C61::N40", ""));
		home.run("--de");
		Map<String, String[]> rows = home.splg();
		assertEquals("0", rows.get("OK")[6]);
		assertEquals("[]", rows.get("OK")[7]);
		// Balgrist's list has no URO1: both codes of the group are named.
		assertEquals("30", rows.get("FEHLT")[6]);
		assertEquals("[602910, N40]", rows.get("FEHLT")[7]);
		// No list for the canton BE at this site.
		assertEquals("99", rows.get("KEINE")[6]);
		// URO1 comes only from the main diagnosis's zusatz: no group holds its codes.
		assertEquals("URO1", rows.get("ZUSATZ")[5]);
		assertEquals("0", rows.get("ZUSATZ")[6]);
	}

	@Test
	void childrenUnder16NeedKinbOrKincOnTheList() throws Exception {
		home.write("1_input/faelle.txt",
				TestHome.textCase(fields("71291845", "8091", "ZH", "OHNE-KIN", 10), "T840", "815411")
				+ TestHome.textCase(fields("71283734", "8008", "ZH", "KINB-10", 10), "T840", "815411")
				+ TestHome.textCase(fields("71283734", "8008", "ZH", "KINB-14", 14), "T840", "815411")
				+ TestHome.textCase(fields("71280309", "8032", "ZH", "KINC", 10), "T840", "815411"));
		home.run("--de");
		Map<String, String[]> rows = home.splg();
		assertEquals("50", rows.get("OHNE-KIN")[6]);
		assertEquals("[age16]", rows.get("OHNE-KIN")[7]);
		// With KINB the code's own minimum age (min-alter=12) is the limit.
		assertEquals("50", rows.get("KINB-10")[6]);
		assertEquals("[age12]", rows.get("KINB-10")[7]);
		assertEquals("0", rows.get("KINB-14")[6]);
		assertEquals("0", rows.get("KINC")[6]);
	}
}
