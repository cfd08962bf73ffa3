// Stand-in for the FMI experiment loader (no registry serves it). It reads the model description of an
// FMU; the model's own native code is not loaded or run, since no FMI runtime is served.
package org.daldaren.fmi.experiment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FMUSequenceLoader {
	/** A loaded FMU: its model name and the names of its scalar variables. */
	record FMU(String modelName, List<String> variables) {
	}

	/** The loaded FMUs by absolute path. */
	static final Map<String, FMU> LOADED = new ConcurrentHashMap<>();

	public static void loadFMU(String path) throws Exception {
		String key = new File(path).getAbsolutePath();
		Document document;
		try (ZipFile zip = new ZipFile(key)) {
			ZipEntry entry = zip.getEntry("modelDescription.xml");
			if (entry == null)
				throw new IOException("No modelDescription.xml in FMU " + path);
			try (InputStream in = zip.getInputStream(entry)) {
				document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			}
		} catch (ZipException e) {
			throw new IOException("Cannot open FMU " + path + ": " + e.getMessage(), e);
		}
		Element model = document.getDocumentElement();
		List<String> variables = new ArrayList<>();
		NodeList scalars = model.getElementsByTagName("ScalarVariable");
		for (int i = 0; i < scalars.getLength(); i++)
			variables.add(((Element) scalars.item(i)).getAttribute("name"));
		LOADED.put(key, new FMU(model.getAttribute("modelName"), variables));
	}
}
