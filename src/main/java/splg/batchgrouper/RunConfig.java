/*
 * Holds the settings of one grouping run as public fields that callers fill in directly after
 * construction; the getters only read them back. Both constructors end in applyBereich, which sets
 * the three headers and, depending on the Bereich, the three footers from the translation table.
 * These texts are therefore defaults that later assignments, such as those made from a settings
 * file, can overwrite.
 */
package splg.batchgrouper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import splg.data.fallzuteilung.Bereich;
import splg.grouper.GroupingListener;
import splg.util.Translations;

public class RunConfig {
	
	/**
	 * Initialised for the current locale first; the language constructor then replaces it before
	 * applyBereich runs, so the header and footer texts come from the chosen language.
	 */
	public Translations messages = Translations.forCurrentLocale();
	
	public boolean splg = false;
	
	public boolean mfzs = false;
	
	public boolean mfzo = false;
	
	public boolean gaf = false;	
	
	public boolean gafExtended = false;

	public File inputDir;

	public File altDir = null;
	
	public File outputDir;
	
	public File libDir;
	
	public String defVersion;
	
	public String header1;
	
	public String footer1;
	
	public String header2;
	
	public String footer2;
	
	public String header3;
	
	public String footer3;
	
	public String kanton;

	public Bereich bereich;

	public boolean suppressFallIdCheck = false;
	
	public GroupingListener grouperConfig;
	
	public List items = new ArrayList();
	
	/**
	 * messages must be set before applyBereich, because the header and footer texts are translated
	 * with it.
	 */
	public RunConfig(Bereich bereich,String language) {
		this.messages = Translations.forLanguage(language);
		applyBereich(bereich);
	}
	
	public RunConfig(Bereich bereich) {
		applyBereich(bereich);
	}
	
	/**
	 * Headers use the same keys for every Bereich, and all three footers get the same text for the
	 * given Bereich. A Bereich other than the three tested, or null, leaves the footers null.
	 */
	private void applyBereich(Bereich bereich) {
		this.bereich = bereich;

		// default headers
		header1 = messages.translate("config_header1");
		header2 = messages.translate("config_header2");
		header3 = messages.translate("config_header3");
		
		//footers depending on bereich
		if(bereich==Bereich.Akutsomatik) {
			footer1 = messages.translate("config_footer_akut");
			footer2 = messages.translate("config_footer_akut");
			footer3 = messages.translate("config_footer_akut");
		}
		else if(bereich==Bereich.Rehabilitation) {
			footer1 = messages.translate("config_footer_reha");
			footer2 = messages.translate("config_footer_reha");
			footer3 = messages.translate("config_footer_reha");
		}
		else if(bereich==Bereich.Psychiatrie) {
			footer1 = messages.translate("config_footer_psy");
			footer2 = messages.translate("config_footer_psy");
			footer3 = messages.translate("config_footer_psy");
		}
	}
	
	public boolean isSplg() {
		return splg;
	}
	
	public boolean isMfzs() {
		return mfzs;
	}
	
	public boolean isMfzo() {
		return mfzo;
	}
	
	public boolean isGaf() {
		return gaf;
	}
	
	public boolean isGafExtended() {
		return gafExtended;
	}
	
	public File getOutputDir() {
		return outputDir;
	}
	
	public File getInputDir() {
		return inputDir;
	}
	
	public File getLibDir() {
		return libDir;
	}
	
	public String getHeader1() {
		return header1;
	}

	public String getFooter1() {
		return footer1;
	}

	public String getHeader2() {
		return header2;
	}

	public String getFooter2() {
		return footer2;
	}

	public String getHeader3() {
		return header3;
	}

	public String getFooter3() {
		return footer3;
	}
	
	public String getKanton() {
		return kanton;
	}
}
