/*
 * Worker task that repeatedly takes a sub target list from the workspace's shared resource
 * container until none is left. For each row it switches the scope to that row's unit, key and
 * factors, evaluates the unit, and writes the result back into the list by row index. Exceptions
 * thrown by a unit are rethrown through Res.getRuntimeException together with that unit.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.computingEngine.IComputingScope
import kd.bos.olapServer2.computingEngine.IComputingUnit
import kd.bos.olapServer2.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer2.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer2.tools.Res

class StandardComputingTask(private val computingWorkspace: ComputingWorkspace) : ComputingTask() {

  override fun onStarting() {
    super.onStarting()
    // Flushes the shared target list before jobs start, ahead of the polling that executeJobCore
    // does on the container.
    computingWorkspace.sharedResourceContainer.targetList.flush()
  }

	  override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
		  var targetList = computingWorkspace.sharedResourceContainer.pollSubTargetList()
          val continueToken = CancellableToken.continueToken;
          while(targetList != null) {
              val scope = res.scope;
              var row = targetList.iterator();
              val units = computingWorkspace.dependencyContainer;
              // row.next() runs before the cancellation check, so a cancelled token ends the loop
              // after one more advance, and that row is never evaluated.
              while(row.next() && continueToken.canContinue()) {
                  val targetKey = row.targetKey;
                  val u = units.get(row.calcUnitId);
                  // The scope must be switched to this row before execute, since execute hands the
                  // unit that scope.
                  scope.switch(u, targetKey, row.factorArray)
                  val mainMeasureValue = execute(u, scope)
                  targetList.updateTargetValue(row.index, mainMeasureValue);
              }
              // The factor count is added once per polled list, even when cancellation cut that
              // list's rows short.
              ctx.factorCount.addAndGet(targetList.factorCount);
              targetList = computingWorkspace.sharedResourceContainer.pollSubTargetList()
          }
	  }
    private fun execute(unit: IComputingUnit, scope: IComputingScope): Any? {
      var value: Any? = null;
      try {
          value = unit.execute(scope);
      } catch (ex: ArithmeticException) {
          // Arithmetic failures split three ways: no message gives ComputingTaskException_3,
          // either of the two division-by-zero texts gives ComputingTaskException_2, and any other
          // text gives ComputingTaskException_1 with that text.
          if(ex.message == null){
              throw Res.getRuntimeException(
                  Res.ComputingTaskException_3,
                  ex,
                  unit);
          }else if(ex.message == "BigInteger divide by zero" || ex.message == "Division by zero"){
              throw Res.getRuntimeException(
                  Res.ComputingTaskException_2,
                  ex,
                  unit);
          }else{
              throw Res.getRuntimeException(
                  Res.ComputingTaskException_1,
                  ex,
                  unit, ex.message);
          }
      } catch (ex: Exception) {
          // Any other exception also gives ComputingTaskException_1. Exceptions thrown from the
          // ArithmeticException branch are not caught here, because sibling catch clauses never
          // see them.
          throw Res.getRuntimeException(
              Res.ComputingTaskException_1,
              ex,
              unit, ex.message);
      }
      // The undefined marker becomes null before the value is stored in the target list.
      return if(value === undefined)
          null
      else value;
    }
}
