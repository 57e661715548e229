/*
 * An options payload made of a timestamp and a JSON object, with typed getters that never throw
 * for a missing key or a wrong type. Each getter returns a default instead. A missing key makes
 * `get` return null, and the resulting `NullPointerException` is caught. A null `data` object is
 * caught the same way.
 */
package ru.zenrenix.taxophone.settings.cache.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;

import ru.zenrenix.taxophone.validation.ValidatableItem;

public class SettingsSnapshot extends ValidatableItem
{
	public enum WorkStatus {
		Unknown(-1),
		Ok(0),
		TemorarilyUnavailable(1),
		ServiceClosed(2),
		ServiceClosedForNonpayment(3),
		ServiceAbandonedApplication(4),
		Count(5);
		private final int code;
		WorkStatus(int code){
			this.code = code;
		}
		/**
		 * Codes with no match fall back to `Ok`, not `Unknown`: 7 gives `Ok`, and -1 gives
		 * `Unknown`.
		 */
		public static WorkStatus fromCode(int code){
			for( WorkStatus s : WorkStatus.values() )
				if( s.code == code )
					return s;
			return WorkStatus.Ok;
		}
	}

	/**
	 * `SettingsManager.isUpdateNeeded` compares this value with the provider company's options
	 * timestamp to decide whether to download again.
	 */
	private long timestamp;
	private JsonObject data;
	
	public SettingsSnapshot(final long timestamp, final JsonObject data) {
		this.timestamp = timestamp;
		this.data = data;
	}
	
	public boolean getBoolean(String key) {
		try {
			return data.get(key).getAsBoolean();
		} catch (NullPointerException | JsonParseException | IllegalStateException | UnsupportedOperationException e) {
			return false;
		}
	}
	
	public double getDouble(String key) {
		try {
			// A non-numeric string such as "abc" throws `NumberFormatException`, which is caught
			// and gives 0.0.
			return data.get(key).getAsDouble();
		} catch (NullPointerException | JsonParseException | IllegalStateException | UnsupportedOperationException | NumberFormatException e) {
			return 0.0;
		}
	}
	
	public int getInt(String key) {
		try {
			return data.get(key).getAsInt();
		} catch (NullPointerException | JsonParseException | IllegalStateException | UnsupportedOperationException | NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Returns the internal object itself, and the serializer writes it out as is.
	 */
	public JsonObject getData(){
		return this.data;
	}
	
	public long getLong(String key) {
		try {
			return data.get(key).getAsLong();
		} catch (NullPointerException | JsonParseException | IllegalStateException | UnsupportedOperationException | NumberFormatException e) {
			return 0l;
		}
	}
	
	public ArrayList<String> getStringList(String key) {
		ArrayList<String> result = new ArrayList<>();
		// Items read before a failure are kept: ["a", {}] gives ["a"], because an object has no
		// string form.
		try {
			JsonArray valuesArray = data.get(key).getAsJsonArray();
			for (JsonElement value : valuesArray) {
				result.add(value.getAsString());
			}
		} catch (NullPointerException | JsonParseException | IllegalStateException | UnsupportedOperationException e) {}
		return result;
	}
	
	public ArrayList<String> getSourceList(String key) {
		ArrayList<String> result = new ArrayList<>();
		// Each element must be an object with a "src" member: [{"src":"x"},{"src":"y"}] gives
		// ["x","y"]. An element without "src" stops the loop, and earlier items are kept.
		try {
			JsonArray valuesArray = data.get(key).getAsJsonArray();
			for (JsonElement urlsElement : valuesArray) {
					result.add(urlsElement.getAsJsonObject().get("src").getAsString());
				}
		} catch (NullPointerException | JsonParseException | IllegalStateException | UnsupportedOperationException e) {}
		return result;
	}
	
	public String getString(String key) {
		// Numbers come back as text, so 5 gives "5". A JSON null throws
		// `UnsupportedOperationException` and gives null.
		try {
			return data.get(key).getAsString();
		} catch (NullPointerException | JsonParseException | IllegalStateException | UnsupportedOperationException e) {
			return null;
		}
	}
	
	public long getTimestamp() {
		return timestamp;
	}

	public WorkStatus getWorkStatus(){
		// A missing "work_status" reads as 0 and maps to `Ok`.
		return WorkStatus.fromCode(getInt("work_status"));
	}

	public void setStatus(ValidatableItem.Status status) {
		setState(status);
	}
}
