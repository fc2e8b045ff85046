/*
 * Holds the cube entries together with maxId. ReadFrom reads a builder from a root path and builds
 * the instance from it.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.metadata.builds.CubeEntry
import kd.bos.olapServer2.metadata.builds.OlapMetadataBuilder

class OlapMetadata(
		cubeEntries: Array<CubeEntry>,
		val maxId: Int
) {

	val cubes: CubeEntryCollection = CubeEntryCollection(cubeEntries)

	companion object {
		fun ReadFrom(rootPath: String): OlapMetadata {
			return OlapMetadataBuilder.readFrom(rootPath).build();
		}
	}

	override fun toString(): String {
		return "OlapMetadata (" +
				"Cubes[" + cubes.count + "]," +
				"maxId[" + maxId + "]" +
				")";
	}
}
