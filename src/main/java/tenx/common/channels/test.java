/*
 * Reads a job definition file from a fixed local path, parses it as JSON, and builds a JobJson
 * from its reserialized text under the app name "test".
 */
package tenx.common.channels;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import tenx.common.json.JobJson;
import tenx.common.utils.file.FileUtilities;

public class test
{
	public static void main(String[] args) throws Exception
	{
		String fileContent =FileUtilities.readFileAsString("C:\\Users\\sample.user\\Desktop\\project\\jobs\\ndrive\\cmo-dashboard\\ar-data\\template-for-excel-fetch.json");
		JsonNode jobJson = new ObjectMapper().readTree(fileContent);
		
		new JobJson(jobJson.toString(),"test");
	
	}
}
