package com.syrovia.wtonative.library.operation;

import com.j256.ormlite.table.DatabaseTable;
import com.syrovia.wtonative.model.Section;

/**
 * Downloads a section that is not installed yet; see {@link BaseSectionDownload}.
 */
@DatabaseTable(tableName = "sectionDownload")
public class SectionDownload extends BaseSectionDownload {

	public SectionDownload() {
		super();
	}

	public SectionDownload(Section section) {
		super();
		setSection(section);
	}
}
