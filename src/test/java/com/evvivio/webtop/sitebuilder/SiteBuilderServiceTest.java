/*
 * Tests the "sitebuilder" service on the seeded site 1, whose content base is pointed at a
 * temporary folder. The test builds that folder with two image subfolders and two files. It then
 * walks the site tree, reads a template and a page, and lists the image folders and images. The
 * ids and sorted helpers turn the JSON node lists into short strings for the assertions.
 */
package com.evvivio.webtop.sitebuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evvivio.TestSupport;
import com.evvivio.TestSupport.Client;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The service "sitebuilder": the seeded site (data source "sb") and its image folder, read through commons-vfs 1.x. */
class SiteBuilderServiceTest {

	static JsonElement call(Client c, String action, String... params) throws Exception {
		return JsonParser.parseString(c.call("sitebuilder", action, params).body());
	}

	@Test
	void siteTreePagesAndImages() throws Exception {
		// foto gets a subfolder and video gets none, so foto shows as a branch in the image tree
		// and video as a leaf.
		Path dir = Files.createTempDirectory("sitebuilder");
		Files.createDirectories(dir.resolve("foto/estate"));
		Files.createDirectories(dir.resolve("video"));
		Files.write(dir.resolve("foto/mare.JPG"), new byte[] {1});
		// The text file must not appear among the images, while the upper-case JPG extension still
		// counts.
		Files.write(dir.resolve("foto/note.txt"), new byte[] {1});
		try (Connection con = TestSupport.dataSource().getConnection();
				PreparedStatement ps = con.prepareStatement("UPDATE sitebuilder.sites SET contentvfsbase = ? WHERE idsite = 1")) {
			TestSupport.webApp();
			ps.setString(1, dir.toUri().toString());
			// Exactly one row must change, so site 1 has to exist in the seed.
			assertEquals(1, ps.executeUpdate());
		}
		Client admin = TestSupport.login("admin@demo", "admin");
		assertEquals("Demo site", call(admin, "GetTree", "node", "sbroot").getAsJsonArray().get(0).getAsJsonObject().get("text").getAsString());
		// The site node's children are its templates node and its top page; that page's child
		// follows below.
		assertEquals("[\"1:t\",\"1:s:1:0\"]", ids(call(admin, "GetTree", "node", "1")));
		assertEquals("[\"1:t:main\"]", ids(call(admin, "GetTree", "node", "1:t")));
		assertEquals("[\"1:s:2:1\"]", ids(call(admin, "GetTree", "node", "1:s:1:0")));
		assertEquals("{\"result\":true,\"html\":\"<html><body><div id=\\\"content\\\"></div></body></html>\",\"urlbase\":\"http://www.example.com/content/\"}",
				call(admin, "GetTemplate", "idsite", "1", "lang", "it", "name", "main").toString());
		assertEquals("{\"result\":true,\"html\":\"<h1>Contatti</h1>\"}", call(admin, "GetPage", "idsite", "1", "lang", "it", "idpage", "2").toString());

		assertEquals("[{\"id\":\"foto\",\"text\":\"foto\",\"leaf\":false,\"iconCls\":\"iconImageFolder\"},{\"id\":\"video\",\"text\":\"video\",\"leaf\":true,\"iconCls\":\"iconImageFolder\"}]",
				sorted(call(admin, "GetImageTree", "idsite", "1", "node", "imroot")));
		assertEquals("{\"images\":[{\"name\":\"foto/mare.JPG\",\"url\":\"http://www.example.com/content/foto/mare.JPG\",\"description\":\"mare.JPG\"}]}",
				call(admin, "GetImages", "idsite", "1", "node", "foto").toString());
	}

	/**
	 * Builds a JSON-style list of the nodes' ids in server order; two nodes a and b give
	 * ["a","b"].
	 */
	static String ids(JsonElement nodes) {
		StringBuilder sb = new StringBuilder();
		nodes.getAsJsonArray().forEach(n -> sb.append(sb.length() == 0 ? "[\"" : ",\"").append(n.getAsJsonObject().get("id").getAsString()).append('"'));
		return sb.append(']').toString();
	}

	/** The folders in name order (the folder's listing has none). */
	static String sorted(JsonElement nodes) {
		List<String> l = new ArrayList<>();
		nodes.getAsJsonArray().forEach(n -> l.add(n.toString()));
		Collections.sort(l);
		return "[" + String.join(",", l) + "]";
	}
}
