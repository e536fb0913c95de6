/*
 * Collects the contacts module's string keys as public constants, most under a fields. prefix for
 * contact attributes, followed by a few unprefixed words. The class has no state or methods, so
 * callers only read the values. Several constants share a value, which matters wherever keys are
 * compared or used as map keys.
 */
package com.evvivio.webtop.contacts;

public class ContactsLocaleKey {

	public static final String FIELDS_ADDRESS = "fields.address";
	public static final String FIELDS_ASSISTANT = "fields.assistant";
	public static final String FIELDS_CITY = "fields.city";
	public static final String FIELDS_COMPANY = "fields.company";
	public static final String FIELDS_COUNTRY = "fields.country";
	public static final String FIELDS_DESCRIPTION = "fields.description";
	public static final String FIELDS_EMAIL = "fields.email";
	public static final String FIELDS_EXTENSION = "fields.extension";
	public static final String FIELDS_FAX = "fields.fax";
	public static final String FIELDS_FIRSTNAME = "fields.firstname";
	public static final String FIELDS_FUNCTION = "fields.function";
	public static final String FIELDS_GROUPCOMPANY = "fields.groupcompany";
	public static final String FIELDS_GROUPHOME = "fields.grouphome";
	public static final String FIELDS_GROUPMAIN = "fields.groupmain";
	public static final String FIELDS_GROUPSTATUS = "fields.groupstatus";

	public static final String FIELDS_LASTNAME = "fields.lastname";
	public static final String FIELDS_MOBILE = "fields.mobile";
	public static final String FIELDS_NOTES = "fields.notes";
	public static final String FIELDS_PAGER = "fields.pager";
	public static final String FIELDS_POSTALCODE = "fields.postalcode";
	public static final String FIELDS_STATE = "fields.state";
	public static final String FIELDS_STATUS = "fields.status";
	public static final String FIELDS_TELEPHONE = "fields.telephone";
	public static final String FIELDS_TELEPHONE2 = "fields.telephone2";

	public static final String FIELDS_TITLE = "fields.title";
	public static final String FIELDS_TELEPHONEASSISTANT = "fields.telephoneassistant";
	public static final String FIELDS_PARTNER = "fields.partner";
	public static final String FIELDS_BIRTHDAY = "fields.birthday";
	public static final String FIELDS_ANNIVERSARY = "fields.anniversary";

	public static final String FIELDS_DEPARTMENT = "fields.department";
	public static final String FIELDS_PHOTO = "fields.photo";
	public static final String FIELDS_HTELEPHONE = "fields.htelephone";
	public static final String FIELDS_CTELEPHONE = "fields.ctelephone";
	public static final String FIELDS_HMOBILE = "fields.hmobile";
	public static final String FIELDS_CMOBILE = "fields.cmobile";
	public static final String FIELDS_HEMAIL = "fields.hemail";
	public static final String FIELDS_CEMAIL = "fields.cemail";
	public static final String FIELDS_GENERAL = "fields.general";
	public static final String FIELDS_OFFICE = "fields.office";
	public static final String FIELDS_HOME = "fields.home";
	public static final String FIELDS_CITYG = "fields.cityg";
	/**
	 * Has the same value as FIELDS_HMOBILE, so both constants name one entry. A string switch that
	 * lists both as case labels fails to compile with a duplicate label, and a map keyed by value
	 * keeps only one of them.
	 */
	public static final String FIELDS_X_MOBILE = "fields.hmobile";
	/**
	 * These names lack the FIELDS_ prefix, yet the values still start with fields., so they belong
	 * to the same group.
	 */
	public static final String REMINDERFROM = "fields.reminderfrom";
	public static final String WEBTOPCONTACTS = "fields.webtopcontacts";

	public static final String FIELDS_SHTELEPHONE = "fields.shtelephone";
	public static final String FIELDS_SCTELEPHONE = "fields.sctelephone";
	public static final String FIELDS_SHMOBILE = "fields.shmobile";
	public static final String FIELDS_SCMOBILE = "fields.scmobile";
	public static final String FIELDS_SHEMAIL = "fields.shemail";
	public static final String FIELDS_SCEMAIL = "fields.scemail";
	public static final String FIELDS_URL = "fields.url";
	public static final String FIELDS_MANAGER = "fields.manager";
	public static final String FIELDS_OINSTANT_MSG = "fields.oinstant_msg";
	public static final String FIELDS_CINSTANT_MSG = "fields.cinstant_msg";
	public static final String FIELDS_HINSTANT_MSG = "fields.hinstant_msg";

	public static final String FIELDS_OEMAIL = "fields.oemail";
	public static final String FIELDS_OADDRESS = "fields.oaddress";
	public static final String FIELDS_OTHER = "fields.other";
	public static final String FIELDS_CATEGORY = "fields.category";

	/**
	 * These four O-named constants reuse the plain fields.city, fields.state, fields.postalcode
	 * and fields.country values instead of an o-prefixed form like fields.oaddress.
	 * FIELDS_OCITY.equals(FIELDS_CITY) is therefore true, and the two cannot be told apart by
	 * value.
	 */
	public static final String FIELDS_OCITY = "fields.city";
	public static final String FIELDS_OSTATE = "fields.state";
	public static final String FIELDS_OPOSTALCODE = "fields.postalcode";
	public static final String FIELDS_OCOUNTRY = "fields.country";

	/**
	 * The value is contactsexist, plural and without a prefix, so it does not follow the
	 * constant's spelling.
	 */
	public static final String CONTACTEXIST = "contactsexist";

	/**
	 * Bare words with no prefix. CUSTOMER, SUPPLIER and BOTH form one set, and ALL and LOCK
	 * another, only by their grouping in the file; nothing in the code links them.
	 */
	public static final String CUSTOMER="customer";
	public static final String SUPPLIER="supplier";
	public static final String BOTH="both";

	public static final String ALL="all";
	public static final String LOCK="lock";
}
