/*
 * Downloads one URL into a file path, both taken from the work input data. The response body is
 * streamed straight into the file, and the work reports success once the copy finishes.
 */
package gizz.tapes.storage

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import co.touchlab.kermit.Logger
import io.ktor.client.HttpClient
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpMethod
import io.ktor.util.cio.writeChannel
import io.ktor.utils.io.copyAndClose
import java.io.File

class DownloadWorker(
  context: Context,
  parameters: WorkerParameters,
  private val httpClient: HttpClient
) : CoroutineWorker(context, parameters) {
  private val logger = Logger.withTag("DownloadWorker")

  override suspend fun doWork(): Result {
    // A missing input throws through error, and that exception fails the work.
    val url = inputData.getString("url") ?: error("Missing url input")
    val destination = inputData.getString("destination")
      ?: error("Missing destination input")
    logger.d { "doWork() url=$url destination=$destination" }

    val file = File(destination)
    // Missing parent directories are created first. The result of mkdirs is not checked.
    file.parentFile?.mkdirs()

    val request = HttpRequestBuilder()
    request.url(url)
    request.method = HttpMethod.Get
    request.expectSuccess = true
    // The body channel is copied into the file's write channel, and copyAndClose closes it
    // afterwards. Any exception from the request, an error status or the copy propagates out of
    // doWork.
    return HttpStatement(request, httpClient).execute { response ->
      response.bodyAsChannel().copyAndClose(file.writeChannel())
      Result.success()
    }
  }
}
