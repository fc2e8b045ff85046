/*
 * Generates a synthetic benchmark cube on disk under benchmarkPath, opens it through the OLAP
 * workspace, and supplies prepared select and computing commands against it. The constructor
 * writes index.json and a cube.json built from thirteen member arrays, then reads that metadata
 * back to open the workspaces, so the writes must come first. The three command lists are built on
 * first access from the same arrays and cached in private lists. close releases the cube workspace
 * before the OLAP workspace, deletes the generated files, and does its work only once.
 */
package kd.bos.olapServer2.performanceStatistics

import java.io.Closeable
import java.nio.file.Files
import java.util.UUID

import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.common.availableProcessors
import kd.bos.olapServer2.dataSources.AggExpression
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.DimensionFilterItem
import kd.bos.olapServer2.dataSources.DragonLambdaExpression
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.OlapMetadata
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.FileTools

class BenchmarkDataProvider(val benchmarkPath: String) : Closeable {
    val olapWorkspace:OlapWorkspace
    val cubeWorkspace:CubeWorkspace
    val cube:Cube
    /**
     * Holds 10000 names, account0 to account9999; the command builders slice up to index 4020, so
     * the array must keep at least 4021 entries.
     */
    val accounts = Array<String>(10000,{"account${it}"})
    val entities = Array<String>(1000,{"entity${it}"})
    /**
     * it+18 is appended after "FY20", so it=0 gives FY2018 and it=4 gives FY2022.
     */
    val years = Array<String>(5,{"FY20${it+18}"})
    val periods = Array<String>(12,{"M_M${it}"})
    val scenarios = Array<String>(2,{if (it==0) "QRpt" else "FRpt"})
    val process = Array<String>(4,{if (it==0) "CC" else if (it==1) "EJE" else if (it==2) "EICA" else "EIT"})
    val currencies = Array<String>(5,{if (it==0) "EC" else if (it==1) "PC" else if (it==2) "CNY" else if (it==3) "HKD" else "USD"})
    val auditTrails = Array<String>(5,{if (it==0) "ATTotal" else if (it==1) "DataCollection" else if (it==2) "EntityInput" else if (it==3) "ADJE" else "CWP"})
    val changeTypes = Array<String>(5,{if (it==0) "EndingBalance" else if (it==1) "YTD" else if (it==2) "CurrentPeriod" else if (it==3) "BBOY" else "BFLY"})
    /**
     * 5000 members make InternalCompany the second largest dimension after Account, and select
     * commands group by it without filtering it.
     */
    val internalCompanys = Array<String>(5000,{"internalCompany${it}"})
    val multiGAAPs = Array<String>(2,{if (it==0) "PRCGAAP" else "HKGAAP"})
    val dataSorts = Array<String>(2,{if (it==0) "Budget" else "CRate"})
    val versions = Array<String>(2,{if (it==0) "V1" else "V2"})

    private val _cubeName = "cubeBenchmarkTest"
    private val _mainMeaName:String
    /**
     * These caches stay empty until the matching getter first runs; after that the getter returns
     * the same list instance.
     */
    private val _selectCommandInfos = mutableListOf<SelectCommandInfo>()
    private val _computingCommandInfos = mutableListOf<ComputingCommandInfo>()
    private val _computingFelCommandInfos = mutableListOf<ComputingCommandInfo>()

    /**
     * Set to false at the end of close, so a second close call does nothing.
     */
    private var _closeProvider = true;

    init {
        // Turns names into comma-separated JSON member objects, each with a new random UUID as id,
        // so ids differ on every construction; for example, two names give two objects joined by a
        // single comma.
        fun joinMembers(names:Array<String>):String{
            val sb = StringBuilder()
            names.forEach{
                // A comma goes before every item except the first, so the result has no leading or
                // trailing comma.
                if (sb.length>0){
                    sb.append(",")
                }

                sb.append("{\"name\": \"${it}\",\"id\": \"${UUID.randomUUID()}\"}")
            }
            return sb.toString()
        }

        // Lists only this one cube, so reading the metadata looks for a single folder named after
        // the cube.
        var indexJson="""
            {
                "cubes":["$_cubeName"]
            }
            """
        var accountsJson = """{
            "name": "Account",
            "defaultMemberName": "",
            "continuousData": false,
            "dataFormat": "dk",
            "indexFormat": "mv3",
            "allowNull": false,
            "members":[${joinMembers(accounts)}]
        }"""

        var entityJson = """{
		"name": "Entity",
		"defaultMemberName": "",
		"continuousData": false,
		"dataFormat": "dk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(entities)}]
	}"""

        // Year, Period, Scenario and Currency are the only dimensions declared with continuousData
        // true and dataFormat rk; the other nine use false and dk.
        var yearJson = """{
		"name": "Year",
		"defaultMemberName": "",
		"continuousData": true,
		"dataFormat": "rk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(years)}]
	}"""

        var periodJson = """{
		"name": "Period",
		"defaultMemberName": "",
		"continuousData": true,
		"dataFormat": "rk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(periods)}]
	}"""

        var scenarioJson = """{
		"name": "Scenario",
		"defaultMemberName": "",
		"continuousData": true,
		"dataFormat": "rk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(scenarios)}]
	}"""

        var processJson = """{
		"name": "Process",
		"defaultMemberName": "",
		"continuousData": false,
		"dataFormat": "dk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(process)}]
	}"""

        var currencyJson = """{
		"name": "Currency",
		"defaultMemberName": "",
		"continuousData": true,
		"dataFormat": "rk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(currencies)}]
	}"""
	
        var auditTrailJson = """{
		"name": "AuditTrail",
		"defaultMemberName": "",
		"continuousData": false,
		"dataFormat": "dk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(auditTrails)}]
	}"""
	
        var changeTypeJson = """{
		"name": "ChangeType",
		"defaultMemberName": "",
		"continuousData": false,
		"dataFormat": "dk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(changeTypes)}]
	}"""
	
        var internalCompanyJson = """{
		"name": "InternalCompany",
		"defaultMemberName": "",
		"continuousData": false,
		"dataFormat": "dk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(internalCompanys)}]
	}"""
	
        var multiGAAPJson = """{
		"name": "MultiGAAP",
		"defaultMemberName": "",
		"continuousData": false,
		"dataFormat": "dk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(multiGAAPs)}]
	}"""
	
        var dataSortJson = """{
		"name": "DataSort",
		"defaultMemberName": "",
		"continuousData": false,
		"dataFormat": "dk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(dataSorts)}]
	}"""
	
        var versionJson = """{
		"name": "Version",
		"defaultMemberName": "",
		"continuousData": false,
		"dataFormat": "dk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(versions)}]
	}"""

        // Has no surrounding braces because it is inserted as a property inside the cube object in
        // totalJson.
        var measureJson = """
       "measures": [{
		"name": "FMONEY",
		"dataType": "object",
		"allowNull": true,
		"dataFormat": "object",
		"isList": false
	}]"""

        // Starts with a comma because it is placed right after the measures property in the same
        // object.
        var partitionsJson = """,
            "partition":{
            "type" : "dimensionPartition.v1",
            "dimensions" : ["Year", "Entity"]
        }
        """

        // The order of the thirteen dimensions here fixes their order in the cube metadata, which
        // selectCommandInfos walks.
        var totalJson = """
		   {
			"name": "$_cubeName",
			"dimensions":[$accountsJson,
			$entityJson,
			$yearJson,
			$periodJson,
			$scenarioJson,
			$processJson,
			$currencyJson,
			$auditTrailJson,
			$changeTypeJson,
			$internalCompanyJson,
			$multiGAAPJson,
			$dataSortJson,
			$versionJson
			],
			$measureJson
            $partitionsJson
		   }
		"""

        //在指定路径上创建index.json和cube.json
        Files.write(kd.bos.olapServer2.common.Paths.get(benchmarkPath,"index.json"), listOf(indexJson))
        // index.json has already been written into benchmarkPath, so that directory must exist
        // beforehand; mkdirs here only has to create the cube subfolder.
        val cubePaths = kd.bos.olapServer2.common.Paths.get(benchmarkPath,_cubeName)
        cubePaths.toFile().mkdirs()
        Files.write(kd.bos.olapServer2.common.Paths.get(cubePaths.toString(),"cube.json"), listOf(totalJson))

        //初始化工作区
        var olapMetadata = OlapMetadata.ReadFrom(benchmarkPath);
        // The metadata comes from the files written just above, so these steps cannot move before
        // the writes.
        this.olapWorkspace = OlapWorkspace(olapMetadata, benchmarkPath)
        this.cubeWorkspace = olapWorkspace.getCubeWorkspace(_cubeName)
        // Supplies the measure list and the per-dimension member lists that selectCommandInfos
        // reads.
        this.cube = this.cubeWorkspace.metadata

        // Must match the measure name declared in measureJson.
        _mainMeaName = "FMONEY"
    }

    val selectCommandInfos:List<SelectCommandInfo>
    get() {
        if (_selectCommandInfos.isEmpty()){
            var mainMea = cube.measures[0]
            // Makes 50 commands, one for each of entity0 to entity49.
            entities.sliceArray(0..49).forEach{
                //组装SelectCommand
                var selectCommand = SelectCommandInfo()
                // These three dimensions are grouped by; Entity and Account are also filtered
                // below.
                selectCommand.addDims(*arrayOf("Process","Account","InternalCompany"))
                for (item in cube.dimensions){
                    // Every dimension outside these four is pinned to the first member in its
                    // metadata member list, so each command reads a single slice of those nine
                    // dimensions.
                    if (item.name!="Account" && item.name != "Process" && item.name != "Entity" && item.name != "InternalCompany"){
                        selectCommand.addFilter(item.name, *arrayOf(item.members[0].name))
                    }
                }

                // The range is inclusive, giving the 100 accounts account100 to account199.
                val sliceAccounts = accounts.sliceArray(100..199)
                selectCommand.addFilter("Account", *sliceAccounts.copyOf())
                selectCommand.addFilter("Entity", *arrayOf(it))
                selectCommand.addMeasures(*arrayOf(mainMea.name))
                _selectCommandInfos.add(selectCommand)
            }
        }
        return _selectCommandInfos

    }

    val computingCommandInfos:List<ComputingCommandInfo>
    get(){
        if (_computingCommandInfos.isEmpty()){
            // One command per processor, capped by the 1000 entities; for example, 8 processors
            // give 8 commands for entity0 to entity7.
            val tc = Math.min(availableProcessors,entities.size)
            for(i in 0..tc-1){
                _computingCommandInfos.add(createAggComputingCommand(i))
            }
        }
        return _computingCommandInfos
    }

    /**
     * Fixes one entity and the first member of most other dimensions, with two periods, M_M0 and
     * M_M1; Account, Process and InternalCompany stay unfiltered so the expressions can read
     * across them.
     */
    private fun createFilter(entityIndex:Int):MutableList<DimensionFilterItem>{
        var filter = mutableListOf<DimensionFilterItem>()
        DimensionFilterItem.addFilter(filter, "Entity", *arrayOf(entities[entityIndex]))
        DimensionFilterItem.addFilter(filter, "Year", *arrayOf(years[0]))
        DimensionFilterItem.addFilter(filter, "Period", *arrayOf(periods[0], periods[1]))
        DimensionFilterItem.addFilter(filter, "Scenario", *arrayOf(scenarios[0]))
        DimensionFilterItem.addFilter(filter, "Currency", *arrayOf(currencies[0]))
        DimensionFilterItem.addFilter(filter, "AuditTrail", *arrayOf(auditTrails[0]))
        DimensionFilterItem.addFilter(filter, "ChangeType", *arrayOf(changeTypes[0]))
        DimensionFilterItem.addFilter(filter, "MultiGAAP", *arrayOf(multiGAAPs[0]))
        DimensionFilterItem.addFilter(filter, "DataSort", *arrayOf(dataSorts[0]))
        DimensionFilterItem.addFilter(filter, "Version", *arrayOf(versions[0]))
        return filter
    }



    val computingFelCommandInfos:List<ComputingCommandInfo>
        get(){
            if(_computingFelCommandInfos.isEmpty()){
                // Uses the same count as computingCommandInfos, so both lists cover the same
                // entities, one command per entity index.
                val tc = Math.min(availableProcessors,entities.size)
                for(i in 0..tc-1){
                    _computingFelCommandInfos.add(createFelComputingCommand(i))
                }
            }
            return _computingFelCommandInfos
        }

    /**
     * 使用FEL脚本测试
     */
    private fun createFelComputingCommand(entityIndex:Int):ComputingCommandInfo{
        val cmd = ComputingCommandInfo()
        cmd.mainDimName = "Account"
        cmd.mainMeaName = _mainMeaName
        cmd.filter = createFilter(entityIndex)

        //为三个会计科目增加自定义公式
        val e1 = DragonLambdaExpression()
        e1.expressLeft=accounts[10]
        // Sets account10 to account12 divided by account11, and to 0 when account11 is 0, so no
        // division by zero is evaluated; e2 and e3 repeat the pattern at offsets 20 and 30.
        e1.expression="v('Account.${accounts[11]}')==0?0:v('Account.${accounts[12]}')/v('Account.${accounts[11]}')"
        cmd.addExpression(e1)

        val e2 = DragonLambdaExpression()
        e2.expressLeft=accounts[20]
        e2.expression="v('Account.${accounts[21]}')==0?0:v('Account.${accounts[22]}')/v('Account.${accounts[21]}')"
        cmd.addExpression(e2)

        val e3 = DragonLambdaExpression()
        e3.expressLeft=accounts[30]
        e3.expression="v('Account.${accounts[31]}')==0?0:v('Account.${accounts[32]}')/v('Account.${accounts[31]}')"
        cmd.addExpression(e3)
        
        return cmd
    }

    /**
     * 使用汇总函数测试
     */
    private fun createAggComputingCommand(entityIndex:Int):ComputingCommandInfo{
        val command = ComputingCommandInfo()
        command.mainDimName = "Account"
        command.mainMeaName = _mainMeaName
        command.filter = createFilter(entityIndex)
        // Five groups of 21 accounts each, because the slice ranges are inclusive, for example
        // account0 to account20.
        val accountMembers = arrayOf(accounts.sliceArray(0..20),accounts.sliceArray(1000..1020), accounts.sliceArray(2000..2020),
            accounts.sliceArray(3000..3020), accounts.sliceArray(4000..4020))
        // In each group the first account is the target and the other twenty are added to it, so
        // account0 gets account1 to account20.
        accountMembers.forEach{
            var item = AggExpression()
            item.expressLeft = it[0]
            // Starts at 1 to skip the target itself; with 21 entries this loops over indexes 1 to
            // 20.
            for (i in 1..it.size-1){
                item.add(it[i])
            }
            command.expressionItems.add(item)
        }
        return command
    }

    private fun deleteCubeData(){
        // Removes the whole cube folder, including cube.json and anything the workspace stored
        // there, and then the index.json written by the constructor.
        FileTools.deleteDir(fileSafeConstructor(kd.bos.olapServer2.common.Paths.get(benchmarkPath, _cubeName).toString()))
        fileSafeConstructor(kd.bos.olapServer2.common.Paths.get(benchmarkPath, "index.json").toString()).delete()
    }

    /**
     * The workspaces are closed before deleting their files, the cube workspace first because it
     * was obtained from the OLAP workspace.
     */
    override fun close() {
        if(_closeProvider){
            cubeWorkspace.close()
            olapWorkspace.close()
            deleteCubeData()
            _closeProvider=false;
        }
    }
}
