<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="false" %>
<%-- Shown by MaintenanceFilter while the server is in service mode: the status from /maintenance/status, reloaded until the server runs. --%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>ETX Server</title>
</head>
<body>
<div id="status"><h1>ETX Server in service mode.</h1></div>
<script>
(function poll() {
  fetch('<%= request.getContextPath() %>/maintenance/status?homePage=<%= request.getAttribute("homePage") %>', {cache: 'no-store'})
    .then(function (r) { return r.text(); })
    .then(function (t) {
      if (t.trim() === 'running') { location.reload(); return; }
      if (t.trim()) document.getElementById('status').innerHTML = t;
      setTimeout(poll, 5000);
    })
    .catch(function () { setTimeout(poll, 5000); });
})();
</script>
</body>
</html>
