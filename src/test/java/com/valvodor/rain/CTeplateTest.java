/*
 * Writes template XML into a temporary file and checks what CTeplate.getTeplateData parses from
 * it: the name, each orientation's size and layer list, the graphic layer's file URL and the
 * textbox layer's geometry as one comma string. Each test builds its own file through read, so no
 * state passes between tests.
 */
package com.valvodor.rain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The template file as Rain downloads it to banner/teplate1.xml, read by CTeplate. */
public class CTeplateTest {
	/**
	 * JUnit makes a fresh folder before each test and deletes it afterwards, so the fixed name
	 * teplate1.xml is free again for every test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the XML as UTF-8 and returns the absolute path that getTeplateData takes; newFile
	 * throws if the name already exists, so a test can call this only once.
	 */
	private String read(String xml) throws Exception {
		File file = tmp.newFile("teplate1.xml");
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return file.getAbsolutePath();
	}

	@Test
	public void readsBothOrientationsWithTheirLayers() throws Exception {
		TeplatePrtObj tp = CTeplate.getTeplateData(read("<teplate><name>Gala</name>"
				+ "<landscape><width>1200</width><height>800</height>"
				+ "<layer type=\"graphic\" zindex=\"1\"><startx>0</startx><starty>0</starty><width>1200</width>"
				+ "<height>800</height><filename>http://upload.vendor.example/land.png</filename></layer>"
				+ "<layer type=\"textbox\" zindex=\"2\"><startx>10</startx><starty>700</starty><width>400</width>"
				+ "<height>60</height></layer></landscape>"
				+ "<portrait><width>800</width><height>1200</height>"
				+ "<layer type=\"graphic\" zindex=\"1\"><startx>0</startx><starty>0</starty><width>800</width>"
				+ "<height>1200</height><filename>http://upload.vendor.example/port.png</filename></layer>"
				+ "</portrait></teplate>"));

		assertEquals("Gala", tp.name);
		assertEquals(1200, tp.landscape.width);
		assertEquals(2, tp.landscape.layer.size());
		assertEquals("http://upload.vendor.example/land.png", tp.landscapeGraphicFileUrl);
		// The textbox string joins startx, starty, width and height from the layer's elements with
		// the zindex attribute: 10, 700, 400, 60 and 2.
		assertEquals("10,700,400,60,2", tp.landscapeTextboxInfo);
		assertEquals(1200, tp.portrait.height);
		assertEquals(1, tp.portrait.layer.size());
		assertEquals("http://upload.vendor.example/port.png", tp.portraitGraphicFileUrl);
		// The portrait has only a graphic layer, so no textbox string is built for it.
		assertNull(tp.portraitTextboxInfo);
	}

	@Test
	public void aPortraitOnlyTemplateHasNoLandscape() throws Exception {
		TeplatePrtObj tp = CTeplate.getTeplateData(read("<teplate><name>Prom</name><portrait><width>800</width>"
				+ "<height>1200</height></portrait></teplate>"));
		// An absent landscape element leaves the field null instead of an empty object.
		assertNull(tp.landscape);
		assertEquals(800, tp.portrait.width);
	}

	@Test
	public void aFileWithoutANameIsNoTemplate() throws Exception {
		// Without a name element the result is null, even though a landscape with a width is
		// present.
		assertNull(CTeplate.getTeplateData(read("<teplate><landscape><width>1</width></landscape></teplate>")));
	}
}
