/*
 * Converts between ez-vcard cards and the app's contacts. Import parses a whole file and appends
 * one Contact for each named card. Export builds one card from a name, its numbers and its emails
 * and writes it as vCard 2.1.
 */
package com.netease.rpmms.utils.vcard;

import com.netease.rpmms.im.engine.Contact;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import ezvcard.Ezvcard;
import ezvcard.VCardVersion;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Email;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;

/**
 * Reads and writes contacts as vCard files, through ez-vcard.
 */
public class VCard {
	public static VCard newInstance() {
		return new VCard();
	}

	/**
	 * Adds each card of the file that has a name to contacts, with its numbers and emails.
	 */
	public void importContactFile(String path, Vector<Contact> contacts) throws IOException {
		// A parse or read failure surfaces as IOException before any contact is appended.
		List<ezvcard.VCard> cards = Ezvcard.parse(new File(path).toPath()).all();
		for (ezvcard.VCard card : cards) {
			String name = card.getFormattedName() == null ? null : card.getFormattedName().getValue();
			StructuredName n = card.getStructuredName();
			// The formatted name wins. Only when it is missing or blank is family joined to given
			// with no space: family "Li" and given "Si" give "LiSi".
			if ((name == null || name.trim().length() == 0) && n != null) {
				name = (n.getFamily() == null ? "" : n.getFamily()) + (n.getGiven() == null ? "" : n.getGiven());
			}
			if (name == null || name.trim().length() == 0) {
				continue;
			}
			Contact contact = new Contact();
			contact.setName(name.trim());
			for (Telephone tel : card.getTelephoneNumbers()) {
				if (tel.getText() != null && tel.getText().length() > 0) {
					// Every number becomes a mobile address with byte 0, whatever its vCard type.
					contact.addMobileAddress(tel.getText(), (byte) 0);
				}
			}
			for (Email email : card.getEmails()) {
				if (email.getValue() != null && email.getValue().length() > 0) {
					contact.addEmailAddress(email.getValue());
				}
			}
			contacts.add(contact);
		}
	}

	/**
	 * Writes one contact's vCard 2.1 as name.vcf into the folder path (ending in "/"). Returns the
	 * file's name, or null when it can't be written.
	 */
	public String exportVCF(Vector<String> emails, Vector<String> mobiles, String name, String path) {
		ezvcard.VCard card = new ezvcard.VCard();
		card.setFormattedName(name);
		StructuredName n = new StructuredName();
		n.setGiven(name);
		card.setStructuredName(n);
		for (String mobile : mobiles) {
			card.addTelephoneNumber(mobile, TelephoneType.CELL);
		}
		for (String email : emails) {
			card.addEmail(email);
		}
		// Characters not allowed in file names become "_", so "a/b" is written as a_b.vcf. path is
		// joined by plain concatenation, so it needs its trailing separator.
		File file = new File(path + name.replaceAll("[\\\\/:*?\"<>|]", "_") + ".vcf");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Ezvcard.write(card).version(VCardVersion.V2_1).go(out);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		// Returns the absolute path of the written file.
		return file.getAbsolutePath();
	}
}
