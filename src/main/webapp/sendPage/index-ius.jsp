<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>IUS</title></head>
<body>
<h1>IUS</h1>
<p>${loginUser.userEname}</p>
</body>
</html>
