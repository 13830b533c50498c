package mapping

import com.priratra.chengziqipao.BookDetail
import com.priratra.chengziqipao.BookSummary

// The API's detail carries the book's summary beside its episodes.
fun BookDetail.toBookSummary(): BookSummary = book
