/*
 * Holds a server's replication settings in three groups (node, master, slave) and moves them to
 * and from an XML file. read starts from a default instance and lets a SAX handler overwrite
 * fields as matching elements close, so a setting missing from the file keeps its default. save
 * streams a config root with node, master and slave children, one child element per field.
 * Elements are matched by tag name alone, so backupPath, written under slave, still fills the node
 * group when read back.
 */
package kd.bos.olapServer2.replication

import java.io.File
import javax.xml.parsers.SAXParserFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.sax.SAXTransformerFactory
import javax.xml.transform.sax.TransformerHandler
import javax.xml.transform.stream.StreamResult
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.safeOutputStream
import kd.bos.olapServer2.tools.Res
import org.xml.sax.helpers.DefaultHandler

class ReplicationConf(
    val _node: NodeConfig = NodeConfig(),
    val _master: MasterConfig = MasterConfig(),
    val _slave: SlaveConfig = SlaveConfig()
) {
    companion object {
        /**
         * Parses the file into a fresh default instance; malformed XML or unparsable values
         * propagate as exceptions rather than yielding a partial result.
         */
        fun read(file: File): ReplicationConf {
            val saxParserFactory = SAXParserFactory.newInstance()
            // External general and parameter entities are switched off so the parser does not
            // resolve entities declared outside the file.
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            val saxParser = saxParserFactory.newSAXParser()
            val config = ReplicationConf()
            // The handler mutates config in place, so the object returned is the same one passed
            // here.
            saxParser.parse(file, ReplicationConf.SAXParserHandler(config))
            return config;
        }
    }


    /**
     * Both path defaults are the JVM working directory read when the object is built; vip defaults
     * to an empty string.
     */
    class NodeConfig(var serverID: Int = 0
                     , var redoPath: String = System.getProperty("user.dir")
                     , var redoKeepSegments: Int = 2
                     , var enableStat: Boolean = true
                     , var vip: String = ""
                     , var backupPath: String = System.getProperty("user.dir")
    )

    /**
     * synSlavesID collects one byte per synSlavesID element, so values must fit -128..127 and
     * repeated elements append rather than replace.
     */
    class MasterConfig(
        var masterReplication: Boolean = true,
        var bindPort: Int = 9999,
        var synSlavesID: ArrayList<Byte> = ArrayList(),
        var enableWriteDisk: Boolean = true
    )

    class SlaveConfig(
        var slaveReplication: Boolean = false,
        var host: String = "127.0.0.1",
        var port: Int = 9998
    )

    /**
     * Throws on the first missing directory, checking redoPath before backupPath; existence is the
     * only test, so a plain file at that path also passes.
     */
    fun checkValid() {
        if (!Paths.get(_node.redoPath).toFile().exists()) {
            throw Res.getRuntimeException("redopath " + (_node.redoPath) + " is not exists")

        }
        if (!Paths.get(_node.backupPath).toFile().exists()) {
            throw Res.getRuntimeException("backupPath " + (_node.backupPath) + " path is not exists")
        }
    }

    fun save(file: File) {
        val transformerFactory = SAXTransformerFactory.newInstance() as SAXTransformerFactory
        val transformerHandler = transformerFactory.newTransformerHandler()
        val transformer = transformerHandler.transformer
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8")
        transformer.setOutputProperty(OutputKeys.INDENT, "yes")
        // The stream must be attached before startDocument, since the handler writes output as
        // events arrive.
        val fos = file.safeOutputStream()
        val result = StreamResult(fos)
        transformerHandler.setResult(result)
        transformerHandler.startDocument()
        transformerHandler.startElement("", "", "config", null)
        //写入node节点
        writeNodeConfig(transformerHandler)
        //写入master节点
        writeMasterConfig(transformerHandler)
        //写入slave节点
        writeSlaveConfig(transformerHandler)
        transformerHandler.endElement("", "", "config")
        transformerHandler.endDocument()
        // Closed only after endDocument so the finished document reaches the file; an exception
        // earlier leaves fos open.
        fos.close()
    }

    private fun writeNodeConfig(transformerHandler: TransformerHandler) {
        transformerHandler.startElement("", "", "node", null)
        var content = _node.serverID.toString()
        writeNode(transformerHandler, "serverId", content)
        content = _node.redoPath
        writeNode(transformerHandler, "redoPath", content)
        content = _node.redoKeepSegments.toString()
        writeNode(transformerHandler, "redoKeepSegments", content)
        content = _node.enableStat.toString()
        writeNode(transformerHandler, "enableStat", content)
        content = _node.vip
        writeNode(transformerHandler, "vip", content)
        transformerHandler.endElement("", "", "node")
    }

    private fun writeMasterConfig(transformerHandler: TransformerHandler) {
        transformerHandler.startElement("", "", "master", null)
        var content = _master.bindPort.toString()
        writeNode(transformerHandler, "bindPort", content)
        content = _master.enableWriteDisk.toString()
        writeNode(transformerHandler, "enableWriteDisk", content)
        // Writes one element per id in list order; an empty list writes no synSlavesID element at
        // all.
        for (id in _master.synSlavesID) {
            content = id.toString()
            writeNode(transformerHandler, "synSlavesID", content)
        }
        content = _master.masterReplication.toString()
        writeNode(transformerHandler, "masterReplication", content)
        transformerHandler.endElement("", "", "master")
    }

    private fun writeSlaveConfig(transformerHandler: TransformerHandler) {
        transformerHandler.startElement("", "", "slave", null)
        var content = _slave.slaveReplication.toString()
        writeNode(transformerHandler, "slaveReplication", content)
        content = _slave.host
        writeNode(transformerHandler, "host", content)
        content = _slave.port.toString()
        writeNode(transformerHandler, "port", content)
        // backupPath belongs to the node group but is emitted here, inside slave; the reader puts
        // it back on _node because it ignores the parent element.
        content = _node.backupPath
        writeNode(transformerHandler, "backupPath", content)
        transformerHandler.endElement("", "", "slave")
    }

    /**
     * Emits a leaf element whose text is the whole content string, e.g. nodeName "port" with
     * content "9998" gives a port element containing 9998.
     */
    private fun writeNode(transformerHandler: TransformerHandler, nodeName: String, content: String) {
        transformerHandler.startElement("", "", nodeName, null)
        var cs = content.toCharArray()
        var cs1 = content.toCharArray()
        transformerHandler.characters(cs, 0, cs1.size)
        transformerHandler.endElement("", "", nodeName)
    }

    class SAXParserHandler(
        private val config: ReplicationConf
    ) : DefaultHandler() {
        /**
         * Holds the trimmed text of the most recent characters event, which endElement reads for
         * the element being closed.
         */
        var trim = ""
        override fun characters(ch: CharArray?, start: Int, length: Int) {
            super.characters(ch, start, length)
            // Each event replaces trim, so only the latest chunk of text survives until the next
            // endElement.
            trim = String(ch!!, start, length).trim()

        }

        override fun endElement(uri: String?, localName: String?, qName: String?) {
            super.endElement(uri, localName, qName)
            // Unknown tags, including the node, master, slave and config containers, fall through
            // unmatched. toInt and toByte throw on empty or non-numeric text, toBoolean yields
            // false for anything but "true" in any case, and a repeated scalar element keeps the
            // last value.
            when (qName) {
                "serverId" -> config._node.serverID = trim.toInt()
                "redoPath" -> config._node.redoPath = trim
                "redoKeepSegments" -> config._node.redoKeepSegments = trim.toInt()
                "enableStat" -> config._node.enableStat = trim.toBoolean()
                "vip" -> config._node.vip = trim
                "backupPath" -> config._node.backupPath = trim
                "masterReplication" -> config._master.masterReplication = trim.toBoolean()
                "bindPort" -> config._master.bindPort = trim.toInt()
                "synSlavesID" -> config._master.synSlavesID.add(trim.toByte())
                "enableWriteDisk" -> config._master.enableWriteDisk = trim.toBoolean()
                "slaveReplication" -> config._slave.slaveReplication = trim.toBoolean()
                "host" -> config._slave.host = trim
                "port" -> config._slave.port = trim.toInt()

            }
        }
    }
}
