package com.alpha.legkogotovit.tools;

import com.alpha.legkogotovit.items.CacheItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;

/**
 * Коллекция объектов CacheItem, хранящихся в памяти
 */
public class LinksHeshMap {
	/**
	 * Keys are positions 0..size()-1. put and both remove methods keep them dense, so size() is
	 * the next free key.
	 */
	private HashMap<Integer, CacheItem> links;
	private final String TAG = "LinksHeshMap";

	/**
	 * Конструкотр класса
	 */
	public LinksHeshMap() {
		links = new HashMap<Integer, CacheItem>();
	};

	/**
	 * Добавить к коллекции значение, если его раньше не было
	 * 
	 * @param item Данные для добавления
	 */
	public boolean put(CacheItem item) {
		Debug.i(TAG, "Add item " + item.catId + " to links with size "
				+ links.size());
		boolean state = false;

		// Items are unique by catId. A second item with the same catId is not stored, and put
		// returns false.
		if (!isPresent(item)) {
			links.put(links.size(), item);
			state = true;
			Debug.i(TAG, "Links size " + links.size());
		}
		return state;
	}

	public boolean remove(CacheItem item) {
		boolean state = false;
		HashMap<Integer, CacheItem> local = links;
		Map.Entry<Integer, CacheItem> pairs;
		// Survivors are copied into a fresh map and renumbered from 0. For example, catIds 5, 7, 9
		// at keys 0, 1, 2, minus 7, leave two entries at keys 0 and 1. Every match is dropped, and
		// so is every null value.
		links = new HashMap<Integer, CacheItem>();

		Iterator<Map.Entry<Integer, CacheItem>> it = local.entrySet().iterator();
		while (it.hasNext()) {
			pairs = it.next();
			if (pairs != null && pairs.getValue() != null) {
				if (pairs.getValue().catId == item.catId) {
					Debug.i(TAG,
							"Removing " + item.catId + " at position "
									+ pairs.getKey());
					state = true;
				} else {
					links.put(links.size(), pairs.getValue());
					Debug.i(TAG, "Links size " + links.size());
				}
			}
		}
		return state;
	}

	/**
	 * Удалить элемент по его id из таблицы
	 * 
	 * @param item Данные для удаления
	 */
	public boolean remove(int catId) {
		Debug.i(TAG, "CURRENT ID " + catId);
		boolean state = false;
		HashMap<Integer, CacheItem> local = links;
		// Same rebuild as remove(CacheItem), but it compares catId with the raw id.
		links = new HashMap<Integer, CacheItem>();

		Map.Entry<Integer, CacheItem> pairs;

		Iterator<Map.Entry<Integer, CacheItem>> it = local.entrySet()
				.iterator();
		while (it.hasNext()) {
			pairs = it.next();
			if (pairs != null) {
				if (pairs.getValue() != null) {
					Debug.i(TAG, "Entry " + pairs.getValue().catId);
					if (pairs.getValue().catId == catId) {
						Debug.i(TAG, "Removing " + catId);
						state = true;
					} else {
						links.put(links.size(), pairs.getValue());
					}
				} else {
					Debug.i(TAG, "Entry is null");
				}
			} else {
				Debug.i(TAG, "Entry value is null");
			}
		}

		return state;
	}

	/**
	 * Получить значение из коллекции по его позиции
	 * 
	 * @param pos id входящих данных
	 * @return output CacheItem of data
	 */
	public CacheItem get(int pos) {
		CacheItem item = links.get(pos);
		Debug.i(TAG, "Get item " + item + " at pos " + pos + " width length "
				+ links.size());
		// A missing position gets a new empty CacheItem, so get never returns null. It is stored
		// at the next free key, which keeps the keys dense, and grows the stored count.
		if (item == null) {
			Debug.w(TAG, "AUTO creating item for pos " + pos);
			item = new CacheItem();
			links.put(links.size(), item);
		}
		return item;
	}

	public CacheItem getById(int id) {
		CacheItem item = null;
		Map.Entry<Integer, CacheItem> pairs;

		Iterator<Map.Entry<Integer, CacheItem>> it = links.entrySet()
				.iterator();
		while (it.hasNext()) {
			pairs = it.next();
			if (pairs != null) {
				if (pairs.getValue() != null) {
					if (pairs.getValue().catId == id) {
						Debug.i(TAG, "Item found");
						return pairs.getValue();
					}
				}
			}
		}

		if (item == null) {
			Debug.i(TAG, "Item not found");
		}

		// Null means no entry has this catId.
		return item;
	}

	/**
	 * Восстановление сохраненной коллекции из JSON данных
	 * 
	 * @param json входящие данные
	 */
	public void restore(String json) {
		try {
			JSONArray array = new JSONArray(json);
			// If the string does not parse, the constructor above throws first and the old
			// contents stay. A failing element leaves only the items read before it.
			links = new HashMap<Integer, CacheItem>();
			for (int i = 0; i < array.length(); i++) {
				links.put(links.size(),
						new CacheItem(array.getJSONObject(i)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Преобразование коллекции в JSON данные
	 * 
	 * @return out JSON string
	 */
	public String getJSON() {
		JSONArray array = new JSONArray();
		CacheItem item;
		// Reads keys 0..size()-1 in order, so the array keeps position order. Keys outside that
		// range are not written.
		for (int i = 0; i < links.size(); i++) {
			item = links.get(i);
			if (item != null) {
				array.put(item.toJSON());
			}
		}

		return array.toString();
	}

	/**
	 * Получить массив id элементов
	 * 
	 * @return out JSON string
	 */
	public String getLinksJSON() {
		JSONArray array = new JSONArray();
		Map.Entry<Integer, CacheItem> pairs;

		Iterator<Map.Entry<Integer, CacheItem>> it = links.entrySet().iterator();
		while (it.hasNext()) {
			pairs = it.next();
			if (pairs != null) {
				if (pairs.getValue() != null) {
					// Order follows HashMap iteration, not position.
					array.put(pairs.getValue().catId);
				}
			}
		}

		return array.toString();
	}

	/**
	 * Получить массив версий элементов
	 * 
	 * @return out JSON string
	 */
	public String getVersionsJSON() {
		JSONArray array = new JSONArray();
		Map.Entry<Integer, CacheItem> pairs;

		Iterator<Map.Entry<Integer, CacheItem>> it = links.entrySet().iterator();
		while (it.hasNext()) {
			pairs = it.next();
			if (pairs != null) {
				if (pairs.getValue() != null) {
					array.put(pairs.getValue().version);
				}
			}
		}

		return array.toString();
	}

	/**
	 * Получить число элементов в коллекции
	 * 
	 * @return количество найденых элементов в коллекции
	 */
	public int length() {
		return links.size();
	}

	/**
	 * Проверка на налчие таких данных
	 * 
	 * @param item входящие данные для проверки
	 * @return boolean статус о наличии данных с таким id
	 */
	public boolean isPresent(CacheItem item) {
		Map.Entry<Integer, CacheItem> pairs;

		Iterator<Map.Entry<Integer, CacheItem>> it = links.entrySet().iterator();
		while (it.hasNext()) {
			pairs = it.next();
			if (pairs != null && pairs.getValue() != null
					&& pairs.getValue().catId == item.catId) {
				Debug.i(TAG, item.catId + " is present");
				return true;
			}
		}
		Debug.i(TAG, item.catId + " not present");
		return false;
	}
}
