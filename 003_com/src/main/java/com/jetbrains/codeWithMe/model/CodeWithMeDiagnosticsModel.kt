package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.ide.model.ProtocolModel

/** The diagnostics part of a client's protocol model. */
class CodeWithMeDiagnosticsModel {
  /** Asked by the client: the project fingerprints the backend has. */
  val getFingerprints: RdCall<Unit, FingerprintsData> = RdCall()
}

/**
 * Created once per protocol model, on first access; every later access returns that same
 * extension.
 */
val ProtocolModel.codeWithMeDiagnosticsModel: CodeWithMeDiagnosticsModel
  get() = getOrCreateExtension(CodeWithMeDiagnosticsModel::class) { CodeWithMeDiagnosticsModel() }
