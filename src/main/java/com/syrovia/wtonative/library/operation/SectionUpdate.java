package com.syrovia.wtonative.library.operation;

import com.j256.ormlite.table.DatabaseTable;
import com.syrovia.wtonative.model.Section;

/**
 * Downloads a newer version of an installed section; its files replace the installed ones. See
 * {@link BaseSectionDownload}.
 */
@DatabaseTable(tableName = "sectionUpdate")
public class SectionUpdate extends BaseSectionDownload {

	public SectionUpdate() {
		super();
	}

	public SectionUpdate(Section section) {
		super();
		setSection(section);
	}
}
