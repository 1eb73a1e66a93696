/*
 * Keeps a disk-backed cache of bitmaps keyed by URL, plus two persisted lists of JSON reports, all
 * kept in the app's private files. Images sit in a doubly linked recency list, with first as the
 * most recently used, mirrored by a URL-to-node map. Every insertion goes through addNode, which
 * evicts from the tail once the map holds more than MAX_CAPACITY entries. The constructor reloads
 * the image index and both report lists from their JSON files, and each mutating method rewrites
 * the matching file right away. Read and write failures on those files are swallowed silently.
 */
package com.alvivo.android.fifcoclub.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportsCache {
	/**
	 * Upper bound on indexed images: addNode drops the tail node and its file as soon as the map
	 * reaches 501 entries, so at most 500 remain.
	 */
	private final int MAX_CAPACITY = 500;
	private final int MAX_ID = 9999999;
	private final String FILE_NAME = "imageReportCache";
	private final String FILE_NAME_REP_FOT = "reportFotoCache";
	private final String FILE_NAME_REP_TER = "reportTerCache";
	private final String INDEX_KEY = "CACHE_INDEX_2";
	private final String INDEX_KEY_REP_FOT = "CACHE_INDEX_RF";
	private final String INDEX_KEY_REP_TER = "CACHE_INDEX_RT";
	private final String URL_KEY = "URL";
	private final String NAME_KEY = "FILE_NAME";

	/**
	 * Head of the recency list; getImage moves a hit here and addNode inserts here, which leaves
	 * last as the eviction candidate.
	 */
	private ImageNode first;
	private ImageNode last;
	private JSONArray reportesRF;
	private JSONArray reportesRT;
	/**
	 * Lets lookups and hasImage skip walking the list; it must hold exactly the nodes linked
	 * between first and last.
	 */
	private Map<String, ImageNode> index;
	private Context context;

	public ReportsCache(Context context) {
		this.context = context;

		first = null;
		last = null;
		index = new HashMap<String, ReportsCache.ImageNode>();
		reportesRF = new JSONArray();
		reportesRT = new JSONArray();
		loadImageCache();
		loadRFCache();
		loadRTCache();
	}

	// Eliminar todas la imagenes guardadas en memoria.
	public void clear() {
		// Files are deleted before the map is emptied because the map is the only record of which
		// file names belong to the cache.
		for (ImageNode node : index.values())
			deleteBitmap(node.fileName);

		index.clear();
		first = null;
		last = null;
		reportesRF = new JSONArray();
		reportesRT = new JSONArray();

		// Each file is rewritten empty so the constructor will not reload old entries later.
		saveImageCache();
		saveRFCache();
		saveRTCache();
	}

	public boolean hasImage(String url) {
		return index.containsKey(url);
	}

	public void addReportRF(JSONObject nuevoReport) {
		reportesRF.put(nuevoReport);
		saveRFCache();
	}

	public void addReportRT(JSONObject nuevoReport) {
		reportesRT.put(nuevoReport);
		saveRTCache();
	}
	
	public void clearReportesRF(){
		reportesRF = new JSONArray();
		saveRFCache();
	}
	
	public void clearReportesRT(){
		reportesRT = new JSONArray();
		saveRTCache();
	}

	public Bitmap getImage(String url) {
		if (index.containsKey(url)) {
			// mover este nodo al principio, para que sea el último
			// elemento en ser removido en caso de llenar la cola.
			ImageNode node = index.get(url);
			// A node already at the head needs no relinking; any other node has a non-null
			// previous, because only the head lacks one.
			if (first != node) {
				node.previous.next = node.next;

				// When the hit is the tail, its predecessor becomes the new tail, e.g. A-B-C with
				// a hit on C gives C-A-B and last = B.
				if (node.next != null)
					node.next.previous = node.previous;
				else
					last = node.previous;

				first.previous = node;
				node.next = first;

				node.previous = null;
				first = node;
			}

			// Carga la imagen del archivo
			return getSavedBitmap(node.fileName);
		}
		return null;
	}

	public void addImage(Bitmap bitmap, String url) {
		if (bitmap == null)
			return;

		// A URL already cached keeps its existing file and list position.
		if (!index.containsKey(url)) {
			ImageNode node = new ImageNode(url, createName());
			saveBitmap(bitmap, node.fileName);
			addNode(node);
			// Runs after addNode because that call may have evicted the tail, and the file must
			// match the list.
			saveImageCache();
		}
	}

	private void addNode(ImageNode node) {
		if (first != null) {
			node.next = first;
			first.previous = node;
		}

		first = node;
		if (last == null)
			last = node;

		index.put(node.url, node);

		// One removal per insertion is enough because each call adds exactly one node.
		if (index.size() > MAX_CAPACITY) {
			deleteBitmap(last.fileName);
			index.remove(last.url);
			last = last.previous;
			last.next = null;
		}
	}

	/**
	 * Guardar Bitmap en el almacenamiento interno
	 * 
	 * Parameters: bitmap = Imagen que se quiere guardar en el almacenamiento
	 * interno name = Nombre que llevará la imagen que se guardará en el
	 * almacenamientointerno
	 */
	public void saveBitmap(Bitmap bitmap, String name) {
		if (bitmap == null)
			return;

		FileOutputStream fos = null;
		try {
			// The bitmap is passed through DataUtils.getResizedBitmap with 800 before writing; PNG
			// is lossless, so the quality argument has no effect.
			Bitmap resizedBitmap = DataUtils.getResizedBitmap(bitmap, 800);
			fos = context.openFileOutput(name, Context.MODE_PRIVATE);
			resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Eliminar un Bitmap guardado en el almacenamiento interno
	 * 
	 * Parameters: name = Nombre de la imagen en el almacenamiento interno
	 */
	public void deleteBitmap(String name) {
		context.deleteFile(name);
	}

	/**
	 * Obtener un Bitmap guardado en el almacenamiento interno
	 * 
	 * Parameters: name = Nombre de la imagen en el almacenamiento interno
	 */
	public Bitmap getSavedBitmap(String name) {
		try {
			FileInputStream fis = context.openFileInput(name);
			// The whole file is read into one buffer and decoded; a missing file lands in the
			// catch and yields null, and undecodable bytes also give null.
			int size = fis.available();
			byte[] buffer = new byte[size];
			fis.read(buffer);
			fis.close();
			return BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the live array, so a caller's edits change the cache in memory but reach the file
	 * only on a later addReportRF.
	 */
	public JSONArray getReportesRF() {
		return reportesRF;
	}

	public JSONArray getReportesRT() {
		return reportesRT;
	}

	private String createName() {
		// Photos saved within one millisecond would otherwise overwrite each other's file.
		long time = System.currentTimeMillis();
		// If time is 5000 and 5000.png exists, 5001.png is tried next, and so on until a free name
		// is found.
		while (context.getFileStreamPath(time + ".png").exists()) {
			time++;
		}
		return time + ".png";
	}

	private void saveImageCache() {
		try {
			// Each entry stores only the URL and file name; the links are rebuilt on load from
			// array order.
			JSONArray imagesUrls = new JSONArray();

			ImageNode node = first;
			while (node != null) {
				JSONObject object = new JSONObject();
				object.put(URL_KEY, node.url);
				object.put(NAME_KEY, node.fileName);
				imagesUrls.put(object);

				node = node.next;
			}

			JSONObject json = new JSONObject();
			json.put(INDEX_KEY, imagesUrls);

			FileOutputStream fos = context.openFileOutput(FILE_NAME,
					Context.MODE_PRIVATE);
			fos.write(json.toString().getBytes());
			fos.close();
		} catch (Exception e) {
		}
	}

	private void loadImageCache() {
		try {
			FileInputStream fis = context.openFileInput(FILE_NAME);
			byte[] info = new byte[fis.available()];
			fis.read(info);
			fis.close();
			String json = new String(info, "UTF-8");

			JSONObject jsonObject = new JSONObject(json);
			JSONArray jArray = jsonObject.getJSONArray(INDEX_KEY);

			// The file lists the most recent first and each node goes to the front, so it is read
			// from its end to keep that order.
			for (int i = jArray.length() - 1; i >= 0; i--) {
				JSONObject imageJson = jArray.getJSONObject(i);

				String url = imageJson.getString(URL_KEY);
				String name = imageJson.getString(NAME_KEY);

				// addNode enforces MAX_CAPACITY here too, so the oldest entries are dropped if the
				// file lists more than 500.
				addNode(new ImageNode(url, name));
			}

		} catch (Exception e) {
		}
	}

	private void loadRFCache() {
		try {
			FileInputStream fis = context.openFileInput(FILE_NAME_REP_FOT);
			byte[] info = new byte[fis.available()];
			fis.read(info);
			fis.close();
			String json = new String(info, "UTF-8");

			// If the file is missing or malformed, the field keeps the empty array set in the
			// constructor.
			reportesRF = new JSONObject(json).getJSONArray(INDEX_KEY_REP_FOT);
		} catch (Exception e) {
		}
	}

	private void saveRFCache() {
		try {
			JSONObject json = new JSONObject();
			json.put(INDEX_KEY_REP_FOT, reportesRF);

			FileOutputStream fos = context.openFileOutput(FILE_NAME_REP_FOT,
					Context.MODE_PRIVATE);
			fos.write(json.toString().getBytes());
			fos.close();
		} catch (Exception e) {
		}
	}

	private void loadRTCache() {
		try {
			FileInputStream fis = context.openFileInput(FILE_NAME_REP_TER);
			byte[] info = new byte[fis.available()];
			fis.read(info);
			fis.close();
			String json = new String(info, "UTF-8");

			reportesRT = new JSONObject(json).getJSONArray(INDEX_KEY_REP_TER);
		} catch (Exception e) {
		}
	}

	private void saveRTCache() {
		try {
			JSONObject json = new JSONObject();
			json.put(INDEX_KEY_REP_TER, reportesRT);

			FileOutputStream fos = context.openFileOutput(FILE_NAME_REP_TER,
					Context.MODE_PRIVATE);
			fos.write(json.toString().getBytes());
			fos.close();
		} catch (Exception e) {
		}
	}

	/**
	 * This file is never put in the index, so neither eviction nor clear() removes it; the caller
	 * must delete it through deleteSavedImage.
	 */
	public String saveImage(Bitmap bitmapImage) {
		String fileName = createName();
		saveBitmap(bitmapImage, fileName);
		saveImageCache();

		return fileName;
	}

	public Bitmap getSavedImage(String name) {
		return getSavedBitmap(name);
	}

	public void deleteSavedImage(String name) {
		deleteBitmap(name);
	}

	/**
	 * previous is null only at the head and next is null only at the tail.
	 */
	private static class ImageNode {
		String url;
		String fileName;
		ImageNode next;
		ImageNode previous;

		public ImageNode(String url, String name) {
			this.url = url;
			this.fileName = name;
		}
	}

	/**
	 * Returns a new array holding every element except the one at index, leaving args unchanged;
	 * e.g. [a,b,c] with index 1 gives [a,c].
	 */
	private JSONArray removeAtJsonArrayIndex(JSONArray args, int index)
			throws JSONException, IndexOutOfBoundsException {
		if (index < 0 || index > args.length() - 1) {
			throw new IndexOutOfBoundsException();
		}
		JSONArray result = new JSONArray();
		int len = args.length();
		for (int i = 0; i < len; ++i) {
			if (i == index)
				continue;
			result.put(args.get(i));
		}
		return result;
	}

	/**
	 * Collects, in list order, the ID of each RF report whose PDV equals idStore; a report missing
	 * either key throws JSONException, which ends the scan and returns the IDs gathered so far.
	 */
	public ArrayList<Integer> getPromosReportedInPDV(String idStore) {
		Log.e("DEBUG - REPORTS", reportesRF.toString());

		ArrayList<Integer> promosReported = new ArrayList<Integer>();

		try {
			if (reportesRF == null || reportesRF.length() == 0)
				return promosReported;

			for (int i = 0; i < reportesRF.length(); i++) {
				JSONObject objectRF = reportesRF.getJSONObject(i);

				if (objectRF.getString("PDV").equals(idStore))
					promosReported.add(objectRF.getInt("ID"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return promosReported;
	}
}
