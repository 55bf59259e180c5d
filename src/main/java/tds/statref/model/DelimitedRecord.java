/*
 * Splits a ▌-delimited line into a key and at most three following fields; extra pieces are
 * dropped.
 */
package tds.statref.model;

public final class DelimitedRecord {

	public String[] fields;
	public String key;
	
	public DelimitedRecord(String data) {
		String[] params = data.split("▌");
		// Example: "k▌a▌b▌c▌d" gives key "k" and fields a, b, c.
		int cnt = params.length - 1;
		if (cnt > 3) cnt = 3;
		if (cnt < 0) cnt = 0;
		fields = new String[cnt];
		if (params.length > 0) {
			key = params[0];
		} else {
			key = "";
		}
		for(int i = 1; i <= cnt; i++){
			fields[i - 1] = params[i];
		}
		
	}

}
