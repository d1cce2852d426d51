/*
 * Has seven visit methods, one per variant type, and each passes the variant to its own validate;
 * the visitor only routes each variant to its own check.
 */
package com.openai.models.responses

/** Validates whichever variant a [ResponseSteerRequiredInput] holds. */
internal class ResponseSteerRequiredInputValidateVisitor : ResponseSteerRequiredInput.Visitor<Unit> {

  /**
   * With Unit as the result type, validation runs only for its effects, and since nothing here
   * catches, any exception from validate reaches the caller unchanged.
   */
  override fun visitFunctionCallOutput(functionCallOutput: ResponseSteerRequiredInput.FunctionCallOutput) {
    functionCallOutput.validate()
  }

  override fun visitCustomToolCallOutput(customToolCallOutput: ResponseSteerRequiredInput.CustomToolCallOutput) {
    customToolCallOutput.validate()
  }

  override fun visitComputerCallOutput(computerCallOutput: ResponseSteerRequiredInput.ComputerCallOutput) {
    computerCallOutput.validate()
  }

  override fun visitShellCallOutput(shellCallOutput: ResponseSteerRequiredInput.ShellCallOutput) {
    shellCallOutput.validate()
  }

  override fun visitApplyPatchCallOutput(applyPatchCallOutput: ResponseSteerRequiredInput.ApplyPatchCallOutput) {
    applyPatchCallOutput.validate()
  }

  override fun visitToolSearchOutput(toolSearchOutput: ResponseSteerRequiredInput.ToolSearchOutput) {
    toolSearchOutput.validate()
  }

  /**
   * The visitor holds no fields, so one instance can validate any number of inputs.
   */
  override fun visitMcpApprovalResponse(mcpApprovalResponse: ResponseSteerRequiredInput.McpApprovalResponse) {
    mcpApprovalResponse.validate()
  }
}
